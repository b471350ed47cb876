/*
 * Builds and runs a pgBackRest stanza check for one stanza, after requiring a non-null request
 * with a non-empty stanza name; the command runs with the utility session role, skips the archive
 * mode check and reports its exit status on the output.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CheckStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

@Slf4j
@Component("checkStanzaExecutor")
public class CheckStanzaExecutor extends AbstractPgBackRestRequestExecutor<CheckStanzaRequest> {

    public CheckStanzaExecutor(PgBackRestProcessExecutor processExecutor,
                               PgBackRestConfigurationService configurationService) {
        super(processExecutor, configurationService);
    }

    @Override
    protected void validate(CheckStanzaRequest request) {
        // Both checks raise IllegalArgumentException; a request whose stanza parameter object is
        // null fails with a NullPointerException before the emptiness check is reached.
        Validate.notNull(request, "Request must not be null");
        Validate.notEmpty(request.getStanzaParam().getStanza(),
            String.format("Request attribute %s must not be empty", "stanza"));
    }

    @Override
    protected PgBackRestProcessContext createCommand(CheckStanzaRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());
        // The stanza is shell-quoted, while the config path is passed exactly as getConfigFile
        // returns it. The trailing echo writes the pgbackrest exit status into the output, where
        // it stays readable even though the shell line's own status then comes from echo.
        commandBuilder.addArgument("config", getConfigFile(request))
                .addPrefix("PGOPTIONS=\"-c gp_session_role=utility\" pgbackrest")
                .addBooleanArgument("no-archive-mode-check")
                .addArgument("stanza", shellQuote(request.getStanzaParam().getStanza()))
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        return new PgBackRestProcessContext(request.getOperationId(),
            getCommandType(),
            request.getStanzaParam().getStanza(),
            commandBuilder.build());
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.CHECK_STANZA;
    }

    /**
     * Wraps the value in single quotes and rewrites each embedded quote as '\'', so O'x becomes
     * 'O'\''x'; a null value passes through as null.
     */
    private static String shellQuote(String value) {
        return value == null ? null : "'" + value.replace("'", "'\\''") + "'";
    }
}

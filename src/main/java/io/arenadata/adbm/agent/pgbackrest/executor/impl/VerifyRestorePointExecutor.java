/*
 * Builds the pgbackrest verify command for a named restore point within a backup set. It returns
 * the command as a PgBackRestProcessContext together with the operation id and stanza. validate
 * requires a stanza, set and target, which createCommand then quotes without further checks.
 * Unlike the restore command, no database filters, force, timeline or recovery options are added.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyRestorePointRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Pgbackrest verify restore command executor
 */
@Component("verifyRestorePointExecutor")
public class VerifyRestorePointExecutor extends AbstractPgBackRestRequestExecutor<VerifyRestorePointRequest> {
    private static final Logger log = LoggerFactory.getLogger(VerifyRestorePointExecutor.class);

    public VerifyRestorePointExecutor(
        PgBackRestProcessExecutor processExecutor,
        PgBackRestConfigurationService configurationService) {
        super(processExecutor, configurationService);
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.VERIFY_RESTORE_POINT;
    }

    @Override
    protected void validate(VerifyRestorePointRequest request) {
        Validate.notNull(request, "Request must not be null");
        // The checks run in the order stanza, set, target, so the exception message names the
        // first attribute that is missing or empty.
        Validate.notEmpty(request.getStanzaParam().getStanza(), String.format("Request attribute %s must not be empty", "stanza"));
        Validate.notEmpty(request.getSet(), String.format("Request attribute %s must not be empty", "set"));
        Validate.notEmpty(request.getTarget(), String.format("Request attribute %s must not be empty", "target"));
    }

    @Override
    protected PgBackRestProcessContext createCommand(VerifyRestorePointRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());

        // Uses the same utility-mode prefix and exit-code marker as the other executors. type name
        // makes pgbackrest treat target as a restore point name rather than a time or transaction
        // id.
        commandBuilder.addPrefix("PGOPTIONS=\"-c gp_session_role=utility\" pgbackrest")
            .addArgument("config", getConfigFile(request))
            .addArgument("stanza", shellQuote(request.getStanzaParam().getStanza()))
            .addArgument("set", shellQuote(request.getSet()))
            .addArgument("type", "name")
            .addArgument("target", shellQuote(request.getTarget()))
            .addPostfix("; echo pgBackRestCommandExitCode=$?");

        return new PgBackRestProcessContext(request.getOperationId(),
            getCommandType(),
            request.getStanzaParam().getStanza(),
            commandBuilder.build());
    }

    /**
     * Quotes the value as the restore executor does: it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}

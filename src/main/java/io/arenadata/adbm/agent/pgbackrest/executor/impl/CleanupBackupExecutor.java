/*
 * Builds and runs a pgBackRest cleanup of one backup set in one stanza, as a shell line prefixed
 * with the utility session role option and followed by an echo of the exit status. Both the stanza
 * and the set name are required, and both are shell-quoted before they reach the command.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

@Slf4j
@Component("cleanupBackupExecutor")
public class CleanupBackupExecutor extends AbstractPgBackRestRequestExecutor<CleanupBackupRequest> {

    public CleanupBackupExecutor(PgBackRestProcessExecutor processExecutor,
                                 PgBackRestConfigurationService configurationService) {
        super(processExecutor, configurationService);
    }

    @Override
    protected void validate(CleanupBackupRequest request) {
        Validate.notNull(request, "Request must not be null");
        Validate.notEmpty(request.getStanzaParam().getStanza(),
                String.format("Request attribute %s must not be empty", "stanza"));
        // Unlike the info command, the set is mandatory here: a null or empty set is rejected with
        // IllegalArgumentException, though a set made only of spaces passes this check.
        Validate.notEmpty(request.getSet(),
                String.format("Request attribute %s must not be empty", "set"));
    }

    @Override
    protected PgBackRestProcessContext createCommand(CleanupBackupRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());
        // The config path is always added, so the request still needs a config of BACKUP or STREAM
        // type; the stanza stored in the process context is the raw, unquoted name.
        commandBuilder.addPrefix("PGOPTIONS=\"-c gp_session_role=utility\" pgbackrest")
                .addArgument("config", getConfigFile(request))
                .addArgument("stanza", shellQuote(request.getStanzaParam().getStanza()))
                .addArgument("set", shellQuote(request.getSet()))
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        return new PgBackRestProcessContext(request.getOperationId(),
                getCommandType(),
                request.getStanzaParam().getStanza(),
                commandBuilder.build());
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.CLEANUP_BACKUP;
    }

    /**
     * Same quoting as in the other executors: input a'b becomes 'a'\''b', and a null value stays
     * null.
     */
    private static String shellQuote(String value) {
        return value == null ? null : "'" + value.replace("'", "'\\''") + "'";
    }
}

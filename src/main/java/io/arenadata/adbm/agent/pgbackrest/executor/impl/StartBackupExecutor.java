/*
 * Builds and runs a pgBackRest backup of a required stanza with a chosen backup type, delta
 * setting and resume behaviour. Validation requires the stanza and limits the type to full,
 * incremental or differential. The command then gets the config path, the archive mode check
 * disabled, the type's own string value, the delta value and exactly one of the resume or
 * no-resume flags.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestBackupType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

@Slf4j
@Component("startBackupExecutor")
public class StartBackupExecutor extends AbstractPgBackRestRequestExecutor<StartBackupRequest> {

    public StartBackupExecutor(PgBackRestProcessExecutor processExecutor,
                               PgBackRestConfigurationService configurationService) {
        super(processExecutor, configurationService);
    }

    @Override
    protected void validate(StartBackupRequest request) {
        Validate.notNull(request, "Request must not be null");
        Validate.notEmpty(request.getStanzaParam().getStanza(),
            String.format("Request attribute %s must not be empty", "stanza"));
        // A null backup type fails this check with IllegalArgumentException, as does any enum
        // constant outside the three listed ones; the message names the three allowed values.
        Validate.isTrue((request.getBackupType() == PgBackRestBackupType.FULL
                || request.getBackupType() == PgBackRestBackupType.INCREMENTAL
                || request.getBackupType() == PgBackRestBackupType.DIFFERENTIAL),
            String.format("Backup type must be: %s",
                Arrays.asList(PgBackRestBackupType.FULL, PgBackRestBackupType.INCREMENTAL, PgBackRestBackupType.DIFFERENTIAL)));
    }

    @Override
    protected PgBackRestProcessContext createCommand(StartBackupRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());
        // The backup type is passed as its enum's type string, not the constant name, and delta is
        // passed as the request's boolean value.
        commandBuilder.addPrefix("PGOPTIONS=\"-c gp_session_role=utility\" pgbackrest")
                .addArgument("config", getConfigFile(request))
                .addBooleanArgument("no-archive-mode-check")
                .addArgument("stanza", shellQuote(request.getStanzaParam().getStanza()))
                .addArgument("type", request.getBackupType().getType())
                .addArgument("delta", request.isDelta())
                .addPostfix("; echo pgBackRestCommandExitCode=$?");
        // One of the two flags is always present, so each backup states its resume behaviour
        // explicitly: true adds resume, false adds no-resume.
        if (request.isResume()) {
            commandBuilder.addBooleanArgument("resume");
        } else {
            commandBuilder.addBooleanArgument("no-resume");
        }

        return new PgBackRestProcessContext(request.getOperationId(),
            getCommandType(),
            request.getStanzaParam().getStanza(),
            commandBuilder.build());
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.START_BACKUP;
    }

    /**
     * Quotes the stanza as one shell word, for example a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return value == null ? null : "'" + value.replace("'", "'\\''") + "'";
    }
}

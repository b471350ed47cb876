/*
 * Builds and runs the command mapped to the resume-backup command type, with only a config path
 * and, when given, a quoted stanza. Validation only rejects a null request, so a request without
 * stanza parameters still produces a command and a context whose stanza is null.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.ResumeBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.netty.util.internal.StringUtil;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Component;

@Slf4j
@Component("resumeBackupExecutor")
public class ResumeBackupExecutor extends AbstractPgBackRestRequestExecutor<ResumeBackupRequest> {

    public ResumeBackupExecutor(PgBackRestProcessExecutor processExecutor,
                                PgBackRestConfigurationService configurationService) {
        super(processExecutor, configurationService);
    }

    @Override
    protected void validate(ResumeBackupRequest request) {
        Validate.notNull(request, "Request must not be null");
    }

    @Override
    protected PgBackRestProcessContext createCommand(ResumeBackupRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());
        // No resume flag is added here; the subcommand comes from the command type's command
        // string, and the config path still requires a BACKUP or STREAM config.
        commandBuilder.addPrefix("PGOPTIONS=\"-c gp_session_role=utility\" pgbackrest")
                .addArgument("config", getConfigFile(request))
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        // A null stanza parameter object, or a stanza that is null or empty, leaves the stanza
        // argument off.
        if (request.getStanzaParam() != null && !StringUtil.isNullOrEmpty(request.getStanzaParam().getStanza())) {
            commandBuilder.addArgument("stanza", shellQuote(request.getStanzaParam().getStanza()));
        }

        return new PgBackRestProcessContext(request.getOperationId(),
                getCommandType(),
                request.getStanzaParam() == null ? null : request.getStanzaParam().getStanza(),
                commandBuilder.build());
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.RESUME_BACKUP;
    }

    /**
     * Same single-quote escaping as the other executors, for example x'y becomes 'x'\''y'.
     */
    private static String shellQuote(String value) {
        return value == null ? null : "'" + value.replace("'", "'\\''") + "'";
    }
}

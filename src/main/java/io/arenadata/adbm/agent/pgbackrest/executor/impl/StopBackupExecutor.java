/*
 * Builds the pgbackrest stop command from a TerminateRequest, whose subcommand comes from
 * TERMINATE mapping to "stop". Only a null request is rejected; the stanza is optional and is
 * added, single-quoted, only when present and non-empty. The resulting PgBackRestProcessContext
 * carries the operation id, the command type and whatever stanza the request holds, which may be
 * null.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.netty.util.internal.StringUtil;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Pgbackrest backup stop command executor
 */
@Component("stopBackupExecutor")
public class StopBackupExecutor extends AbstractPgBackRestRequestExecutor<TerminateRequest> {
    private static final Logger log = LoggerFactory.getLogger(StopBackupExecutor.class);

    public StopBackupExecutor(
            PgBackRestProcessExecutor processExecutor,
            PgBackRestConfigurationService configurationService
    ) {
        super(processExecutor, configurationService);
    }

    @Override
    protected void validate(TerminateRequest request) {
        Validate.notNull(request, "Request must not be null");
    }

    @Override
    protected PgBackRestProcessContext createCommand(TerminateRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());

        commandBuilder.addPrefix("PGOPTIONS=\"-c gp_session_role=utility\" pgbackrest")
                .addArgument("config", getConfigFile(request))
                .addArgument("force", request.isForce())
                .addPostfix("; echo pgBackRestCommandExitCode=$?");
        // When the stanza parameter exists but holds an empty stanza, no stanza argument is added,
        // yet the context below still records the empty string. Only a missing parameter yields a
        // null stanza.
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
        return PgBackRestCommandType.TERMINATE;
    }

    /**
     * Single-quotes the value and rewrites each embedded quote as '\''. For example, a'b becomes
     * 'a'\''b', which stays one shell word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}

/*
 * Builds and runs a pgBackRest info query with console log level info and JSON output, optionally
 * narrowed to one backup set and one stanza. It is the most permissive executor here: only a
 * non-null request is required, and each filter is added only when a value is present.
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest;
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
@Component("getBackupInfoExecutor")
public class GetBackupInfoExecutor extends AbstractPgBackRestRequestExecutor<GetBackupInfoRequest> {

    public GetBackupInfoExecutor(PgBackRestProcessExecutor processExecutor,
                                 PgBackRestConfigurationService configurationService) {
        super(processExecutor, configurationService);
    }

    @Override
    protected void validate(GetBackupInfoRequest request) {
        Validate.notNull(request, "Request must not be null");
    }

    @Override
    protected PgBackRestProcessContext createCommand(GetBackupInfoRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());
        // The config path is always added, so even this query needs a config of BACKUP or STREAM
        // type.
        commandBuilder.addPrefix("PGOPTIONS=\"-c gp_session_role=utility\" pgbackrest")
                .addArgument("config", getConfigFile(request))
                .addArgument("log-level-console", "info")
                .addArgument("output", "json")
                .addPostfix("; echo pgBackRestCommandExitCode=$?");

        // The set filter is skipped when the set is null or blank after trimming, so a value of
        // two spaces adds nothing, while a non-blank set is quoted.
        if (request.getSet() != null && !request.getSet().trim().isEmpty()) {
            commandBuilder.addArgument("set", shellQuote(request.getSet()));
        }

        // The stanza filter tests only for null or empty, not blank, and tolerates a missing
        // stanza parameter object.
        if (request.getStanzaParam() != null && !StringUtil.isNullOrEmpty(request.getStanzaParam().getStanza())) {
            commandBuilder.addArgument("stanza", shellQuote(request.getStanzaParam().getStanza()));
        }

        // With no stanza parameter the context's stanza is null instead of an exception being
        // thrown.
        return new PgBackRestProcessContext(request.getOperationId(),
                getCommandType(),
                request.getStanzaParam() == null ? null : request.getStanzaParam().getStanza(),
                commandBuilder.build());
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.GET_BACKUP_INFO;
    }

    /**
     * Single-quotes the value with each embedded quote rewritten as '\''; null stays null.
     */
    private static String shellQuote(String value) {
        return value == null ? null : "'" + value.replace("'", "'\\''") + "'";
    }
}

/*
 * Builds the shell command line for a pgbackrest restore of a named restore point from a request,
 * and wraps it with the operation id and stanza into a PgBackRestProcessContext. validate rejects
 * requests that lack fields createCommand later reads or quotes without checks: databases, stanza,
 * target and set. Each string taken from the request passes through shellQuote before it reaches
 * the command. The subcommand handed to the builder comes from getCommandType, so it is "restore".
 */
package io.arenadata.adbm.agent.pgbackrest.executor.impl;

import io.arenadata.adbm.agent.pgbackrest.command.PgbackrestCommandBuilder;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest;
import io.arenadata.adbm.agent.pgbackrest.executor.AbstractPgBackRestRequestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Pgbackrest start restore command executor
 */
@Component
public class StartRestoreExecutor extends AbstractPgBackRestRequestExecutor<StartRestoreRequest> {
    private static final Logger log = LoggerFactory.getLogger(StartRestoreExecutor.class);

    public StartRestoreExecutor(
            PgBackRestProcessExecutor processExecutor,
            PgBackRestConfigurationService configurationService
    ) {
        super(processExecutor, configurationService);
    }

    @Override
    protected void validate(StartRestoreRequest request) {
        Validate.notNull(request, "Request must not be null");
        Validate.notNull(request.getDatabases(), "Restore databases must not be null");

        // Validate.notEmpty throws IllegalArgumentException for null as well as empty values, so a
        // missing stanza, target or set stops the request here.
        Validate.notEmpty(request.getStanzaParam().getStanza(), String.format("Request attribute %s must not be empty", "stanza"));
        Validate.notEmpty(request.getTarget(), String.format("Request attribute %s must not be empty", "target"));
        Validate.notEmpty(request.getSet(), String.format("Request attribute %s must not be empty", "set"));
    }

    @Override
    protected PgBackRestProcessContext createCommand(StartRestoreRequest request) {
        PgbackrestCommandBuilder commandBuilder = new PgbackrestCommandBuilder(getCommandType().getCommand());

        // The PGOPTIONS prefix opens any database session made by pgbackrest in Greenplum utility
        // mode. The echo postfix prints the exit status of pgbackrest as a marker line in the
        // output.
        commandBuilder.addPrefix("PGOPTIONS=\"-c gp_session_role=utility\" pgbackrest")
                .addArgument("config", getConfigFile(request))
                .addArgument("stanza", shellQuote(request.getStanzaParam().getStanza()))
                .addArgument("set", shellQuote(request.getSet()))
                .addArgument("type", "name")
                .addArgument("target", shellQuote(request.getTarget()))
                .addArgument("force", request.isForce() ? "y" : "n")
                .addArgument("process-max", request.getProcessCount())
                .addArgument("db-include", shellQuote(request.getDatabases()))
                .addArgument("db-exclude", shellQuote(request.getExcludedDatabases()))
                .addPostfix("; echo pgBackRestCommandExitCode=$?");
        // A timeline id of zero or below leaves target-timeline off, so only a positive id pins
        // the timeline.
        if (request.getPostgresTimeLineId() > 0) {
            commandBuilder.addArgument("target-timeline", request.getPostgresTimeLineId());
        }
        if (request.isDelta()) {
            commandBuilder.addArgument("delta", "y");
        }
        // Shutdown after reaching the target is requested for a mirror restored in parallel mode.
        // It is also requested whenever streaming restore points is set, whether or not the
        // segment is a mirror.
        if ((request.isMirror() && request.isParallelMirrorRestore()) || request.isStreamingRestorePoints()) {
            commandBuilder.addArgument("recovery-option", "\"recovery_target_action=shutdown\"");
        }

        return new PgBackRestProcessContext(request.getOperationId(),
                getCommandType(),
                request.getStanzaParam().getStanza(),
                commandBuilder.build());
    }

    @Override
    public PgBackRestCommandType getCommandType() {
        return PgBackRestCommandType.START_RESTORE;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). For example, it's becomes 'it'\''s', which the shell reads as one literal
     * word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static List<String> shellQuote(Set<String> values) {
        return values == null ? null : values.stream().map(StartRestoreExecutor::shellQuote).collect(Collectors.toList());
    }
}

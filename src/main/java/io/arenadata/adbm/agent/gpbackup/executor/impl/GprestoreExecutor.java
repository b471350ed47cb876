/*
 * Turns a restore request into a gprestore shell command and runs it through the shared executor
 * flow. validate requires the backup name, and createCommand maps each request field onto a
 * gprestore option and adds the exit-status postfix. The context handed to the process executor
 * carries the operation id and the GPRESTORE type.
 */
package io.arenadata.adbm.agent.gpbackup.executor.impl;

import io.arenadata.adbm.agent.gpbackup.command.LogicalBackupCommandBuilder;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.request.GprestoreRequest;
import io.arenadata.adbm.agent.gpbackup.executor.AbstractLogicalBackupRequestExecutor;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessExecutor;

import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Service;

@Service
public class GprestoreExecutor extends AbstractLogicalBackupRequestExecutor<GprestoreRequest> {

    public GprestoreExecutor(GpbackupProcessExecutor processExecutor) {
        super(processExecutor);
    }

    @Override
    protected void validate(GprestoreRequest request) {
        // The backup name is what gprestore receives as its timestamp option, which is why the
        // message names timestamp. Validate.notEmpty throws IllegalArgumentException on null or
        // empty before any command is built. No database name is required here, and other fields
        // go unchecked.
        Validate.notEmpty(request.getBackupName(), String.format("Request attribute %s must not be empty", "timestamp"));
    }

    @Override
    protected GpbackupProcessContext createCommand(GprestoreRequest request) {
        // This uses the same postfix as the backup command: echo runs right after gprestore, so $?
        // is gprestore's status and the output ends with logicalBackupCommandExitCode=<status>,
        // for instance logicalBackupCommandExitCode=0 after a successful restore.
        String command = new LogicalBackupCommandBuilder("gprestore")
            .addArgument("timestamp", request.getBackupName())
            .addArgument("backup-dir", request.getRepoPath())
            .addArgument("copy-queue-size", request.getCopyQueueSize())
            .addArgument("create-db", request.getIsCreateDb())
            .addArgument("exclude-schema", request.getExcludeSchema())
            .addArgument("exclude-table", request.getExcludeTable())
            .addArgument("exclude-schema-file", request.getExcludeSchemaFile())
            .addArgument("exclude-table-file", request.getExcludeTableFile())
            .addArgument("include-schema", request.getIncludeSchema())
            .addArgument("include-table", request.getIncludeTable())
            .addArgument("include-schema-file", request.getIncludeSchemaFile())
            .addArgument("include-table-file", request.getIncludeTableFile())
            .addArgument("truncate-table", request.getIsTruncateTable())
            .addArgument("redirect-schema", request.getRedirectSchema())
            .addArgument("resize-cluster", request.getIsResizeCluster())
            .addArgument("data-only", request.getIsDataOnly())
            .addArgument("metadata-only", request.getIsMetadataOnly())
            .addArgument("incremental", request.getIsIncremental())
            .addArgument("jobs", request.getJobs())
            .addArgument("on-error-continue", request.getIsOnErrorContinue())
            .addArgument("plugin-config", request.getPluginConfig())
            .addArgument("redirect-db", request.getRedirectDb())
            .addArgument("with-globals", request.getIsWithGlobals())
            .addArgument("with-stats", request.getIsWithStats())
            .addArgument("run-analyze", request.getIsRunAnalyze())
            .addPostfix(" ; echo logicalBackupCommandExitCode=$?")
            .build();
        // The operation id passes through unchanged from the request.
        return new GpbackupProcessContext(request.getOperationId(), getCommandType(), command);
    }

    /**
     * Returns GPRESTORE, the type stamped into the context built above.
     */
    @Override
    public LogicalBackupCommandType getCommandType() {
        return LogicalBackupCommandType.GPRESTORE;
    }
}

/*
 * Turns a backup request into a gpbackup shell command and runs it through the shared executor
 * flow. validate insists on a database name, and createCommand maps each request field onto a
 * gpbackup option. The resulting context is tagged with the operation id and the GPBACKUP type and
 * goes to the process executor.
 */
package io.arenadata.adbm.agent.gpbackup.executor.impl;

import io.arenadata.adbm.agent.gpbackup.command.LogicalBackupCommandBuilder;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.request.GpbackupRequest;
import io.arenadata.adbm.agent.gpbackup.executor.AbstractLogicalBackupRequestExecutor;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessExecutor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.Validate;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class GpbackupExecutor extends AbstractLogicalBackupRequestExecutor<GpbackupRequest> {

    public GpbackupExecutor(GpbackupProcessExecutor processExecutor) {
        super(processExecutor);
    }

    @Override
    protected void validate(GpbackupRequest request) {
        // Validate.notEmpty from commons-lang throws IllegalArgumentException for a null or empty
        // name, which stops execute before any command is built; the message names the option as
        // dbname. No other field is checked here.
        Validate.notEmpty(request.getDbName(), String.format("Request attribute %s must not be empty", "dbname"));
    }

    @Override
    protected GpbackupProcessContext createCommand(GpbackupRequest request) {
        // The postfix runs after gpbackup on the same shell line, so $? holds gpbackup's exit
        // status. The output therefore ends with a marker line, such as
        // logicalBackupCommandExitCode=1 for a run that exited with 1, which puts the tool's own
        // status into the captured output.
        String command = new LogicalBackupCommandBuilder("gpbackup")
            .addArgument("dbname", request.getDbName())
            .addArgument("backup-dir", request.getRepoPath())
            .addArgument("data-only", request.getIsDataOnly())
            .addArgument("debug", request.getIsDebug())
            .addArgument("compression-level", request.getCompressionLevel())
            .addArgument("compression-type", request.getCompressionType())
            .addArgument("copy-queue-size", request.getCopyQueueSize())
            .addArgument("exclude-schema", request.getExcludeSchema())
            .addArgument("exclude-table", request.getExcludeTable())
            .addArgument("exclude-schema-file", request.getExcludeSchemaFile())
            .addArgument("exclude-table-file", request.getExcludeTableFile())
            .addArgument("include-schema", request.getIncludeSchema())
            .addArgument("include-table", request.getIncludeTable())
            .addArgument("include-schema-file", request.getIncludeSchemaFile())
            .addArgument("include-table-file", request.getIncludeTableFile())
            .addArgument("incremental", request.getIsIncremental())
            .addArgument("jobs", request.getJobs())
            .addArgument("leaf-partition-data", request.getIsLeafPartitionData())
            .addArgument("metadata-only", request.getIsMetadataOnly())
            .addArgument("no-compression", request.getIsNoCompression())
            .addArgument("no-inherits", request.getIsNoInherits())
            .addArgument("no-history", request.getIsNoHistory())
            .addArgument("plugin-config", request.getPluginConfig())
            .addArgument("single-data-file", request.getIsSingleDataFile())
            .addArgument("with-stats", request.getIsWithStats())
            .addArgument("without-globals", request.getIsWithoutGlobals())
            .addPostfix(" ; echo logicalBackupCommandExitCode=$?")
            .build();

        // The operation id is taken unchanged from the request.
        return new GpbackupProcessContext(request.getOperationId(), getCommandType(), command);
    }

    /**
     * Returns GPBACKUP, the same type stamped into the context built above.
     */
    @Override
    public LogicalBackupCommandType getCommandType() {
        return LogicalBackupCommandType.GPBACKUP;
    }
}

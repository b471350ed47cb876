package io.arenadata.adbm.agent.gpbackup.executor;

import io.arenadata.adbm.agent.gpbackup.dto.request.LogicalBackupRequest;
import io.arenadata.adbm.agent.gpbackup.dto.response.LogicalBackupResponse;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;

/**
 * Runs one logical backup command (gpbackup or gprestore) for a request.
 */
public interface LogicalBackupExecutor {
    LogicalBackupResponse execute(LogicalBackupRequest request);

    LogicalBackupCommandType getCommandType();
}

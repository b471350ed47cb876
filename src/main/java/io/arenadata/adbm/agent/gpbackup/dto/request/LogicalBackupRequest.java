/*
 * Holds five values shared by request subclasses, set once by the constructor into final fields
 * and exposed through Lombok-generated getters.
 */
package io.arenadata.adbm.agent.gpbackup.dto.request;

import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;

import lombok.Getter;

@Getter
public class LogicalBackupRequest {
    private final String operationId;
    /**
     * segmentId is a primitive int, so unlike the other four it can never be null and always needs
     * a value.
     */
    private final int segmentId;
    private final String dataDir;
    private final String operation;
    private final LogicalBackupCommandType commandType;

    public LogicalBackupRequest(String operationId,
                                int segmentId,
                                String dataDir,
                                String operation,
                                LogicalBackupCommandType commandType) {
        this.operationId = operationId;
        this.segmentId = segmentId;
        this.dataDir = dataDir;
        this.operation = operation;
        this.commandType = commandType;
    }
}

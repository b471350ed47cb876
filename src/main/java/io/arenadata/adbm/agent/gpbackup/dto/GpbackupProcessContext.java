/*
 * Immutable description of one run: its operation id, command type and command line. Lombok's
 * @Data generates a constructor over the final fields.
 */
package io.arenadata.adbm.agent.gpbackup.dto;

import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;

import lombok.Data;

@Data
public class GpbackupProcessContext {
    private final String operationId;
    private final LogicalBackupCommandType commandType;
    private final String command;
}

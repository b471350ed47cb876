/*
 * Immutable holder pairing an operation id and command type with an output file and an error file;
 * Lombok @Data generates its accessors.
 */
package io.arenadata.adbm.agent.gpbackup.dto;

import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import lombok.Data;

import java.io.File;

@Data
public class GpbackupProcessFileInfo {
    private final String operationId;
    private final LogicalBackupCommandType commandType;
    private final File outputFile;
    private final File errorFile;
}

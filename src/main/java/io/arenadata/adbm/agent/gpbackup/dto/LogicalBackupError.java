package io.arenadata.adbm.agent.gpbackup.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * gpbackup's or gprestore's exit code and error output.
 */
@Data
@AllArgsConstructor
public class LogicalBackupError {
    private final int code;
    private final String message;
}

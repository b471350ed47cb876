package io.arenadata.adbm.agent.gpbackup.dto.response;

import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandStatus;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Result of one gpbackup or gprestore run: its status and exit code, stdout as the success message,
 * stderr as the error message, and the command line.
 */
@Getter
@Builder
@ToString
public class LogicalBackupResponse {
    private final LogicalBackupCommandStatus status;
    private final int exitCode;
    private final String successMessage;
    private final String errorMessage;
    private final String command;
}

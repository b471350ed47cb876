/*
 * Per-segment result of a logical backup command: the segment id, the status, an optional error
 * and the command lines that ran. The four-argument constructor delegates to the three-argument
 * one and only then sets the error, which is why error alone is not final.
 */
package io.arenadata.adbm.agent.gpbackup.dto.response;

import io.arenadata.adbm.agent.gpbackup.dto.LogicalBackupError;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandStatus;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class LogicalBackupBaseResponse {
    private final int segmentId;
    private final LogicalBackupCommandStatus status;
    /**
     * Stays null when built without an error.
     */
    private LogicalBackupError error;
    /**
     * The list is stored as passed, so the caller's list is shared with this response.
     */
    private final List<String> commands;

    public LogicalBackupBaseResponse(int segmentId, LogicalBackupCommandStatus status, LogicalBackupError error, List<String> commands) {
        this(segmentId, status, commands);
        this.error = error;
    }

    public LogicalBackupBaseResponse(int segmentId, LogicalBackupCommandStatus status, List<String> commands) {
        this.segmentId = segmentId;
        this.status = status;
        this.commands = commands;
    }
}

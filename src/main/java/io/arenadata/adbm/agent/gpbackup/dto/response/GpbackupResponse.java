/*
 * Holds the result of a gpbackup call: the segment id, status, error and command list kept by the
 * base response, plus the backup name, tool version and report. The constructors differ only in
 * which of these extra fields they fill, and the last one passes no error to the base.
 */
package io.arenadata.adbm.agent.gpbackup.dto.response;

import io.arenadata.adbm.agent.gpbackup.dto.LogicalBackupError;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandStatus;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.List;

@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class GpbackupResponse extends LogicalBackupBaseResponse {
    /**
     * backup timestamp
     */
    private String backupName;
    private String version;
    /**
     * Generated backup report
     */
    private String report;

    /**
     * Leaves backupName, version and report null, for results that carry only status, error and
     * commands.
     */
    public GpbackupResponse(int segmentId,
                            LogicalBackupCommandStatus status,
                            LogicalBackupError error,
                            List<String> commands) {
        super(segmentId, status, error, commands);
    }

    public GpbackupResponse(int segmentId,
                            LogicalBackupCommandStatus status,
                            LogicalBackupError error,
                            List<String> commands,
                            String backupName,
                            String version) {
        super(segmentId, status, error, commands);
        this.backupName = backupName;
        this.version = version;
    }

    /**
     * Used where no error is set; it is the only constructor that fills report.
     */
    public GpbackupResponse(int segmentId,
                            LogicalBackupCommandStatus status,
                            List<String> commands,
                            String backupName,
                            String version,
                            String report) {
        super(segmentId, status, commands);
        this.backupName = backupName;
        this.version = version;
        this.report = report;
    }
}

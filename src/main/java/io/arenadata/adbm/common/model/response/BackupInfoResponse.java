/*
 * Pairs a segment host's name with its backup details; StartBackupServiceImpl encodes it to JSON
 * through JsonObject.mapFrom.
 */
package io.arenadata.adbm.common.model.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BackupInfoResponse {
    private String segmentHostName;
    private List<BackupInfoDetail> backupInfoDetails;
}

/*
 * Returns the backup information gathered for a stanza together with a stanza prefix, on top of
 * the base status, error and command.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.backupconfig.BackupInfo;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Data
public class GetBackupInfoResponse extends BaseResponse {
    private final List<BackupInfo> backupInfo;
    private final String stanzaPrefix;

    public GetBackupInfoResponse(StanzaParam stanzaParam, PgBackRestExecutorStatus status, List<BackupInfo> backupInfo, String stanzaPrefix, PgBackRestError error, String command) {
        // The single command string goes through the base constructor, which wraps it in a
        // one-element list.
        super(stanzaParam, status, error, command);
        this.backupInfo = backupInfo;
        this.stanzaPrefix = stanzaPrefix;
    }
}

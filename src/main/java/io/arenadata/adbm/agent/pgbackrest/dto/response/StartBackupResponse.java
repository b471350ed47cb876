/*
 * Reports the outcome of starting a backup, adding the resulting backup label to the base status,
 * error and single command.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class StartBackupResponse extends BaseResponse {
    private final String backupLabel;

    /**
     * The label comes second here, before status, unlike the argument order of the base
     * constructor.
     */
    public StartBackupResponse(StanzaParam stanzaParam, String backupLabel, PgBackRestExecutorStatus status, PgBackRestError error, String command) {
        super(stanzaParam, status, error, command);
        this.backupLabel = backupLabel;
    }
}

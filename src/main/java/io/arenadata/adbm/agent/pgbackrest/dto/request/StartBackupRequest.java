/*
 * A request to start a backup. It adds a backup type and two flags to the base fields. The four
 * base arguments are null-checked by Lombok, but backupType is not, so it may be null. Equality
 * includes all the added fields and the base fields.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestBackupType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * Request to start backup
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class StartBackupRequest extends PgBackRestRequest {
    private final PgBackRestBackupType backupType;
    private final boolean resume;
    private final boolean delta;

    public StartBackupRequest(@NonNull String operationId,
                              @NonNull String operation,
                              @NonNull PgBackRestConfig config,
                              @NonNull StanzaParam stanzaParam,
                              PgBackRestBackupType backupType,
                              boolean resume,
                              boolean delta) {
        super(operationId, operation, config, stanzaParam);
        this.backupType = backupType;
        this.resume = resume;
        this.delta = delta;
    }
}

/*
 * A cleanup request that adds a set name to the base request's fields. Lombok's @NonNull makes
 * construction throw NullPointerException for a null operationId, operation, config or
 * stanzaParam, while set may be null.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * Request to cleanup backup
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CleanupBackupRequest extends PgBackRestRequest {
    private final String set;

    public CleanupBackupRequest(@NonNull String operationId,
                                @NonNull String operation,
                                @NonNull PgBackRestConfig config,
                                @NonNull StanzaParam stanzaParam,
                                String set) {
        super(operationId, operation, config, stanzaParam);
        this.set = set;
    }
}

/*
 * A backup-info request with a required stanzaPrefix and an optional set. One constructor also
 * fills stanzaParam and set. The other leaves both null, so readers must handle a missing
 * stanzaParam. Equality covers these fields plus the base ones.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Request to get backup info
 */
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class GetBackupInfoRequest extends PgBackRestRequest {
    private final String stanzaPrefix;
    private String set;

    public GetBackupInfoRequest(@NonNull String operationId,
                                @NonNull String operation,
                                @NonNull PgBackRestConfig config,
                                @NonNull StanzaParam stanzaParam,
                                @NonNull String stanzaPrefix,
                                String set) {
        super(operationId, operation, config, stanzaParam);
        this.stanzaPrefix = stanzaPrefix;
        this.set = set;
    }

    /**
     * Leaves both stanzaParam and set null, yet still rejects a null stanzaPrefix.
     */
    public GetBackupInfoRequest(@NonNull String operationId,
                                @NonNull String operation,
                                @NonNull PgBackRestConfig config,
                                @NonNull String stanzaPrefix) {
        super(operationId, operation, config);
        this.stanzaPrefix = stanzaPrefix;
    }
}

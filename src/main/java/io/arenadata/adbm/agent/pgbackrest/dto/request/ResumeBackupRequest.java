/*
 * A resume request that adds no fields. It can be built with or without a stanzaParam, and a null
 * stanzaParam is allowed only through the three-argument constructor.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * Request to resume backup
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ResumeBackupRequest extends PgBackRestRequest {
    public ResumeBackupRequest(@NonNull String operationId,
                               @NonNull String operation,
                               @NonNull PgBackRestConfig config,
                               @NonNull StanzaParam stanzaParam) {
        super(operationId, operation, config, stanzaParam);
    }

    /**
     * Checks only the three arguments, so getStanzaParam returns null on objects built this way.
     */
    public ResumeBackupRequest(@NonNull String operationId,
                               @NonNull String operation,
                               @NonNull PgBackRestConfig config) {
        super(operationId, operation, config);
    }
}

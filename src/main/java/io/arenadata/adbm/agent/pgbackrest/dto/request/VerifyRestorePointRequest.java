/*
 * Adds a backup set and a restore target to the request fields shared by all requests. Lombok's
 * @NonNull checks only the four shared arguments. Equality and toString include both the
 * superclass fields and the fields added here.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * Request to check that a restore point (target) can be reached from a backup set
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VerifyRestorePointRequest extends PgBackRestRequest {
    /**
     * Set and target are not null-checked, unlike the inherited fields. Either can be null, and
     * both are final once the object is built.
     */
    private final String set;
    private final String target;

    public VerifyRestorePointRequest(@NonNull String operationId,
                                     @NonNull String operation,
                                     @NonNull PgBackRestConfig config,
                                     @NonNull StanzaParam stanzaParam,
                                     String set,
                                     String target) {
        super(operationId, operation, config, stanzaParam);
        this.set = set;
        this.target = target;
    }
}

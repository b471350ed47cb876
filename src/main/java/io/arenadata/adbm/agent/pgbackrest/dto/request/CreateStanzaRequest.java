/*
 * A stanza-creation request that adds no fields of its own, so its equality and toString come
 * entirely from the base request through callSuper.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * Input data to create stanza
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CreateStanzaRequest extends PgBackRestRequest {
    /**
     * All four arguments are checked by Lombok and throw NullPointerException when null, so a
     * stanzaParam is always present here.
     */
    public CreateStanzaRequest(@NonNull String operationId,
                               @NonNull String operation,
                               @NonNull PgBackRestConfig config,
                               @NonNull StanzaParam stanzaParam) {
        super(operationId, operation, config, stanzaParam);
    }
}

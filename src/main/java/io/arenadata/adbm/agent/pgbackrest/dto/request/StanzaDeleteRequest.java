/*
 * Deleting a stanza needs only the request fields shared by all requests. Lombok's @NonNull makes
 * the constructor reject any null argument with a NullPointerException. Equality and toString
 * include the superclass fields.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * Request to delete a stanza
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class StanzaDeleteRequest extends PgBackRestRequest {
    public StanzaDeleteRequest(@NonNull String operationId,
                               @NonNull String operation,
                               @NonNull PgBackRestConfig config,
                               @NonNull StanzaParam stanzaParam) {
        super(operationId, operation, config, stanzaParam);
    }
}

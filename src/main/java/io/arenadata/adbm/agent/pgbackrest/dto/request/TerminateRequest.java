/*
 * Describes a request to terminate a pgBackRest operation, adding a force flag to the shared
 * request fields.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TerminateRequest extends PgBackRestRequest {
    private final boolean force;

    public TerminateRequest(@NonNull String operationId, @NonNull String operation, @NonNull PgBackRestConfig config, @NonNull StanzaParam stanzaParam, boolean force) {
        super(operationId, operation, config, stanzaParam);
        this.force = force;
    }

    /**
     * Works like the other constructor but leaves out the stanza parameter, so the parent is built
     * from the identifier, operation name and config only.
     */
    public TerminateRequest(@NonNull String operationId, @NonNull String operation, @NonNull PgBackRestConfig config, boolean force) {
        super(operationId, operation, config);
        this.force = force;
    }
}

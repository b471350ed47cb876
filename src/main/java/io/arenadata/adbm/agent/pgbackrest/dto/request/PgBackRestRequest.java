/*
 * The shared base of every pgBackRest request: it holds an operation id, an operation name, a
 * config and an optional stanza parameter. Equality and toString cover all four fields. It does no
 * null checks itself; subclasses add them with @NonNull.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Base pgBackRest request
 *
 * @see CleanupBackupRequest
 * @see CreateStanzaRequest
 * @see GetBackupInfoRequest
 * @see ResumeBackupRequest
 * @see StartBackupRequest
 */
@Getter
@EqualsAndHashCode
@ToString
public class PgBackRestRequest {
    private final String operationId;
    private final String operation;
    private final PgBackRestConfig config;
    /**
     * Not final, so the three-argument constructor can leave it null; with only a getter, it is
     * fixed once the object is built.
     */
    private StanzaParam stanzaParam;

    /**
     * Used by request types that have no stanza, and stanzaParam stays null.
     */
    public PgBackRestRequest(String operationId, String operation, PgBackRestConfig config) {
        this.operationId = operationId;
        this.operation = operation;
        this.config = config;
    }

    public PgBackRestRequest(String operationId, String operation, PgBackRestConfig config, StanzaParam stanzaParam) {
        this.operationId = operationId;
        this.operation = operation;
        this.config = config;
        this.stanzaParam = stanzaParam;
    }
}

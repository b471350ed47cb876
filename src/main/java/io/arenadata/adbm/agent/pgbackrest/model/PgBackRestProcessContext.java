/*
 * Immutable holder that pairs a built command line with its operation id, command type and stanza
 * before the process starts; Lombok adds getters, equals, hashCode and toString.
 */
package io.arenadata.adbm.agent.pgbackrest.model;

import lombok.Data;

/**
 * Pgbackrest process context where command not running yet
 */
@Data
public class PgBackRestProcessContext {
    private final String operationId;
    private final PgBackRestCommandType commandType;
    private final String stanza;
    private final String command;

    /**
     * stanza may be null, as StopBackupExecutor passes when the request has no stanza parameter.
     */
    public PgBackRestProcessContext(String operationId, PgBackRestCommandType commandType, String stanza, String command) {
        this.commandType = commandType;
        this.stanza = stanza;
        this.command = command;
        this.operationId = operationId;
    }
}

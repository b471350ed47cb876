/*
 * All five constructor values, from the stanza to the command line, are stored by
 * BaseResponseWithMessage; the class itself keeps nothing.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * With no fields of its own, equality and toString rest on the base alone.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VerifyRestorePointResponse extends BaseResponseWithMessage {
    public VerifyRestorePointResponse(StanzaParam stanzaParam, PgBackRestExecutorStatus status, String message, PgBackRestError error, String command) {
        super(stanzaParam, status, message, error, command);
    }
}

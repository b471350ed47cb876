/*
 * Response of the cleanup command, carrying the output text and the list of commands that ran. It
 * declares no fields, so with callSuper set to true its equality comes from
 * BaseResponseWithMessage.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CleanupBackupResponse extends BaseResponseWithMessage {
    /**
     * Uses the list form of the constructor, matching the one-element list that expire passes.
     */
    public CleanupBackupResponse(StanzaParam stanzaParam, PgBackRestExecutorStatus status, String message, PgBackRestError error, List<String> commands) {
        super(stanzaParam, status, message, error, commands);
    }
}

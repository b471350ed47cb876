/*
 * Holds the result that every pgBackRest response shares: the stanza, the executor status, an
 * optional error and the commands that were run. The constructors chain so that a single command
 * string is wrapped into a list.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class BaseResponse {
    private final StanzaParam stanzaParam;
    private final PgBackRestExecutorStatus status;
    private PgBackRestError error;
    private final List<String> commands;

    public BaseResponse(StanzaParam stanzaParam, PgBackRestExecutorStatus status, String command) {
        // Collections.singletonList gives an immutable one-element list, so commands built this
        // way cannot be added to later.
        this(stanzaParam, status, Collections.singletonList(command));
    }

    public BaseResponse(StanzaParam stanzaParam, PgBackRestExecutorStatus status, PgBackRestError error, String command) {
        this(stanzaParam, status, error, Collections.singletonList(command));
    }

    public BaseResponse(StanzaParam stanzaParam, PgBackRestExecutorStatus status, PgBackRestError error, List<String> commands) {
        this.stanzaParam = stanzaParam;
        this.status = status;
        this.error = error;
        this.commands = commands;
    }

    /**
     * Leaves error unset, so getError returns null for responses built without one.
     */
    public BaseResponse(StanzaParam stanzaParam, PgBackRestExecutorStatus status, List<String> commands) {
        this.stanzaParam = stanzaParam;
        this.status = status;
        this.commands = commands;
    }
}

/*
 * Reports the outcome of starting a restore, echoing back the backup set, target and databases
 * next to the status, message, error and command handled by BaseResponseWithMessage.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class StartRestoreResponse extends BaseResponseWithMessage {
    private final String set;
    private final String target;
    private final Set<String> databases;

    public StartRestoreResponse(StanzaParam stanzaParam, String set, String target, PgBackRestExecutorStatus status, String message, Set<String> databases, PgBackRestError error, String command) {
        super(stanzaParam, status, message, error, command);
        this.set = set;
        this.target = target;
        // The databases set is stored as given, so later changes made by the caller show through
        // the getter.
        this.databases = databases;
    }
}

/*
 * Carries the options for starting a pgBackRest restore, on top of the common request fields held
 * by PgBackRestRequest. Every field is final and set once in the constructor. Lombok derives
 * getters, and equals, hashCode and toString that include the parent's state.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.request;

import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestConfig;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class StartRestoreRequest extends PgBackRestRequest {
    private final String set;
    private final String target;
    private final int postgresTimeLineId;
    private final Set<String> databases;
    private final Set<String> excludedDatabases;
    /**
     * For a boolean field that already starts with "is", Lombok names the getter isDelta rather
     * than isIsDelta, and the other flags follow the same rule.
     */
    private final boolean isDelta;
    private final boolean isForce;
    private final int processCount;
    private final boolean isMirror;
    private final boolean isParallelMirrorRestore;
    private final boolean isStreamingRestorePoints;

    public StartRestoreRequest(@NonNull String operationId, @NonNull String operation, @NonNull PgBackRestConfig config, @NonNull StanzaParam stanzaParam, String set, String target, int postgresTimeLineId, Set<String> databases, Set<String> excludedDatabases, boolean isDelta, boolean isForce, int processCount, boolean isMirror, boolean isParallelMirrorRestore, boolean isStreamingRestorePoints) {
        super(operationId, operation, config, stanzaParam);
        this.set = set;
        this.target = target;
        this.postgresTimeLineId = postgresTimeLineId;
        this.databases = databases;
        this.excludedDatabases = excludedDatabases;
        this.isDelta = isDelta;
        this.isForce = isForce;
        this.processCount = processCount;
        this.isMirror = isMirror;
        this.isParallelMirrorRestore = isParallelMirrorRestore;
        this.isStreamingRestorePoints = isStreamingRestorePoints;
    }
}

/*
 * Restore-specific subtype of the base logical backup response that adds no fields. Its two
 * constructors pass straight through to the parent, with or without an error.
 */
package io.arenadata.adbm.agent.gpbackup.dto.response;

import io.arenadata.adbm.agent.gpbackup.dto.LogicalBackupError;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandStatus;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * callSuper makes equals, hashCode and toString cover the inherited segment id, status, error and
 * commands, which are all of the state.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class GprestoreResponse extends LogicalBackupBaseResponse {

    public GprestoreResponse(int segmentId,
                             LogicalBackupCommandStatus status,
                             List<String> commands) {
        super(segmentId, status, commands);
    }

    public GprestoreResponse(int segmentId,
                             LogicalBackupCommandStatus status,
                             LogicalBackupError error,
                             List<String> commands) {
        super(segmentId, status, error, commands);
    }
}

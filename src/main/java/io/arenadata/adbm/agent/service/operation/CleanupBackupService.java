package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.CleanupBackupRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Expires the named backups of stanzas and deletes and creates again the stanzas flagged for it.
 */
public interface CleanupBackupService {
    Future<AdbmGrpcResponse> execute(CleanupBackupRequest request);
}

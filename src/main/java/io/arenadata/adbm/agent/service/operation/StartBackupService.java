package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.StartBackupRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Runs a pgBackRest backup of each stanza and reports the backups made.
 */
public interface StartBackupService {
    Future<AdbmGrpcResponse> execute(StartBackupRequest request);
}

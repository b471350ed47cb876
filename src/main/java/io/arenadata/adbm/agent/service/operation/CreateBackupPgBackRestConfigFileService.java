package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.CreateBackupConfigFilesRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Writes the missing pgBackRest config files of several backup configs and links the actual one.
 */
public interface CreateBackupPgBackRestConfigFileService {
    Future<AdbmGrpcResponse> execute(CreateBackupConfigFilesRequest request);
}

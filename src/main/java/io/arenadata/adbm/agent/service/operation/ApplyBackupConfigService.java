package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Runs asynchronously. The gRPC response arrives through the returned Vert.x Future.
 */
public interface ApplyBackupConfigService {
    /**
     * Applies backup config params
     * @param request ApplyBackupConfigRequest holder of command input parameters
     * @return Future with gRPC response message that stores result of the command
     */
    Future<AdbmGrpcResponse> execute(ApplyBackupConfigRequest request);
}

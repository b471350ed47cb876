/*
 * Asynchronously answers a backup-info request with a gRPC response in a Vert.x Future.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.GetBackupInfoRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface GetBackupInfoService {
    Future<AdbmGrpcResponse> execute(GetBackupInfoRequest request);
}

/*
 * Asynchronously handles a start-restore request, completing a Vert.x Future with the gRPC
 * response.
 */
package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.StartRestoreRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface StartRestoreService {
    Future<AdbmGrpcResponse> execute(StartRestoreRequest request);
}

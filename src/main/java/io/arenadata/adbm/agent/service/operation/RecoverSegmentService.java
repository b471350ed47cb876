package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.RecoverSegmentRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Recovery runs asynchronously. Callers receive the gRPC response through the returned Vert.x
 * Future.
 */
public interface RecoverSegmentService {
    /**
     * Recover ADB segment
     * @param request RecoverSegmentRequest holder of command input parameters
     * @return Future with gRPC Response message that stores result of the command
     */
    Future<AdbmGrpcResponse> execute(RecoverSegmentRequest request);
}

package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.LogicalRestoreRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface LogicalRestoreService {
    Future<AdbmGrpcResponse> execute(LogicalRestoreRequest request);
}

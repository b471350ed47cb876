package io.arenadata.adbm.agent.service.operation;

import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface OperationExecutor<T> {
    Future<AdbmGrpcResponse> execute(T request);
}

package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.RecoverClusterRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface RecoverClusterService {
    Future<AdbmGrpcResponse> recover(RecoverClusterRequest request);
}

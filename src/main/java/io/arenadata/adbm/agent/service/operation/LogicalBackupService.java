package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.LogicalBackupRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

public interface LogicalBackupService {
    Future<AdbmGrpcResponse> execute(LogicalBackupRequest request);
}

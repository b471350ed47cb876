package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.VerifyRestorePointRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Checks that a restore point can be reached from the named backup of each stanza.
 */
public interface VerifyRestorePointService {
    Future<AdbmGrpcResponse> execute(VerifyRestorePointRequest request);
}

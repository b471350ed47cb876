package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.VerifyStorageRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Checks that the backup storages of a request can be used; one implementation per access type.
 */
public interface VerifyStorageAccessService {
    Future<AdbmGrpcResponse> execute(VerifyStorageRequest request);

    /**
     * @return the access type this service checks
     */
    VerifyStorageRequest.AccessType getAccessType();
}

package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.BackupAdbConfigFilesRequest;
import ADBM.agent.RestoreAdbConfigFilesRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Copies the cluster's config files of each stanza to the folder beside the pgBackRest config
 * file and back.
 */
public interface AdbConfigFilesService {
    Future<AdbmGrpcResponse> backup(BackupAdbConfigFilesRequest request);

    Future<AdbmGrpcResponse> restore(RestoreAdbConfigFilesRequest request);
}

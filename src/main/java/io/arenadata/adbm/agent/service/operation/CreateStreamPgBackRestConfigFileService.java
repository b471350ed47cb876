package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.CreateStreamConfigFileRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Writes and links the pgBackRest config file of a stream and checks it with pgbackrest info.
 */
public interface CreateStreamPgBackRestConfigFileService {
    Future<AdbmGrpcResponse> execute(CreateStreamConfigFileRequest request);
}

package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.TerminateRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Kills the pgBackRest runs of the agent, or stops and starts pgBackRest on the request's stanzas.
 */
public interface TerminateService {
    Future<AdbmGrpcResponse> execute(TerminateRequest request);
}

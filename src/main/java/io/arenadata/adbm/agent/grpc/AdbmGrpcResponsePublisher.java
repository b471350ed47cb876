/*
 * Publishes an operation response asynchronously and completes the returned future when done.
 */
package io.arenadata.adbm.agent.grpc;

import io.arenadata.adbm.agent.dto.OperationResponse;
import io.vertx.core.Future;

public interface AdbmGrpcResponsePublisher {
    Future<Void> publish(OperationResponse response);
}

/*
 * Maps one gRPC response message to another with its commands limited.
 */
package io.arenadata.adbm.agent.grpc;

import ADBM.common.AdbmGrpcResponse;

public interface AdbmGrpcMessageLimiter {
    AdbmGrpcResponse limitCommands(AdbmGrpcResponse message);
}

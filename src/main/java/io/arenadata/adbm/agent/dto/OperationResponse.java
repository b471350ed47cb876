/*
 * Immutable record tying an operation id and its AgentOperation to the gRPC response produced for
 * it.
 */
package io.arenadata.adbm.agent.dto;

import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class OperationResponse {
    private final String operationId;
    private final AgentOperation operation;
    private final AdbmGrpcResponse grpcResponse;
}

/*
 * Dispatches a command request to the executor registered for its command type and wraps that
 * executor's JSON result in a success gRPC response. Executors are indexed by type once, at
 * construction, so each execution needs only one map lookup.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.service.operation.CommandExecutor;
import io.arenadata.adbm.agent.service.operation.OperationExecutor;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.vertx.core.Future;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommandOperationExecutor implements OperationExecutor<CommandRequest> {
    private static final Logger log = LoggerFactory.getLogger(CommandOperationExecutor.class);

    /**
     * Filled only in the constructor. If two executors report the same type, the later one in the
     * injected list replaces the earlier one.
     */
    private final Map<CommandType, CommandExecutor> commandExecutorMap = new HashMap<>();

    @Autowired
    public CommandOperationExecutor(List<CommandExecutor> commandExecutorList) {
        commandExecutorList.forEach(executor ->
                commandExecutorMap.put(executor.getType(), executor));
    }

    @Override
    public Future<AdbmGrpcResponse> execute(CommandRequest commandRequest) {
        // An unregistered type yields a failed future holding UnsupportedOperationException, so
        // the final map step is skipped and the failure reaches the caller. On success the JSON
        // result is encoded to a string and returned with the request headers and command list.
        return Optional.ofNullable(commandExecutorMap.get(commandRequest.getType()))
                .map(e -> e.execute(commandRequest))
                .orElseGet(() -> Future.failedFuture(new UnsupportedOperationException(String.format("CommandType executor was not found: %s",
                        commandRequest.getType()))))
                .map(jsonObject -> HandleResponseUtil.buildSuccessGrpcResponse(commandRequest.getHeaders(),
                        jsonObject.encode(),
                        commandRequest.getCommandList()));
    }
}

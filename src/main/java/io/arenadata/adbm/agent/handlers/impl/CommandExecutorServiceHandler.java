/*
 * Handles EXECUTE_COMMAND messages by parsing the JSON body into a CommandRequest and passing it
 * straight to the injected OperationExecutor. The executor's future completes the promise returned
 * by the supplier. No cacheIfNeeded step runs before execution.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CommandRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.OperationExecutor;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommandExecutorServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(CommandExecutorServiceHandler.class);

    /**
     * Executor injected for the CommandRequest type parameter; it does all of the actual work for
     * this operation.
     */
    private final OperationExecutor<CommandRequest> operationExecutor;

    @Autowired
    public CommandExecutorServiceHandler(AdbmGrpcResponsePublisher publisher,
                                         OperationExecutor<CommandRequest> operationExecutor,
                                         CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.operationExecutor = operationExecutor;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // The supplier defers parsing and execution until it is invoked.
        return () ->
            Future.future(promise -> {
                try {
                    CommandRequest request = ProtoUtil.jsonToProtobuf(message.body(), CommandRequest.newBuilder());
                    log.debug("Received request for executing {}", message.body());
                    // The promise completes with whatever the executor's future yields, success or
                    // failure.
                    operationExecutor.execute(request).onComplete(promise);
                } catch (Exception e) {
                    // Parse errors and exceptions thrown synchronously by execute are logged with
                    // the headers and fail the promise instead of escaping the supplier.
                    log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                    promise.fail(e);
                }
            });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.EXECUTE_COMMAND;
    }
}

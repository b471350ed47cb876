/*
 * Runs the restore step of ADB config files for the agent. The supplier returned here parses the
 * JSON message body into a RestoreAdbConfigFilesRequest and passes it to
 * AdbConfigFilesService.restore. The future the supplier creates completes with that call's
 * result. No work happens until the supplier is invoked. Exceptions thrown while parsing or
 * starting the call are logged together with the headers and fail the future instead of being
 * thrown to the caller.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.RestoreAdbConfigFilesRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.AdbConfigFilesService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles RESTORE_ADB_CONFIG_FILES. The JSON message body is parsed into a RestoreAdbConfigFilesRequest and handed
 * to the ADB config files service. Like the config file handlers, it does not cache the request.
 */
@Component
public class RestoreAdbConfigFilesServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(RestoreAdbConfigFilesServiceHandler.class);
    /**
     * Performs the restore; this handler only turns the message into a request for it.
     */
    private final AdbConfigFilesService adbConfigFilesService;

    @Autowired
    public RestoreAdbConfigFilesServiceHandler(AdbmGrpcResponsePublisher publisher, CacheMessageService<String, MessageContext<String>> cacheMessageService, AdbConfigFilesService adbConfigFilesService) {
        super(publisher, cacheMessageService);
        this.adbConfigFilesService = adbConfigFilesService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // Future.future runs this body as soon as the supplier is called, so every call to get()
        // starts a separate parse and restore.
        return () -> Future.future(promise -> {
            try {
                // An unparsable or mismatched JSON body throws here, before restore is reached,
                // and is handled by the catch below.
                RestoreAdbConfigFilesRequest request = ProtoUtil.jsonToProtobuf(message.body(), RestoreAdbConfigFilesRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());

                // Success and failure of the service future both flow into this promise, so the
                // handler's result is exactly the service's result.
                adbConfigFilesService.restore(request).onComplete(promise);
            } catch (Exception e) {
                // This catches only exceptions thrown synchronously while starting the call. An
                // asynchronous failure of restore reaches the promise without being logged here.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        // Names the operation this handler serves.
        return AgentOperation.RESTORE_ADB_CONFIG_FILES;
    }
}

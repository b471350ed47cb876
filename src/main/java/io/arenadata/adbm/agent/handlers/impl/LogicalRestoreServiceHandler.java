/*
 * Runs a logical restore for a JSON event-bus message, in the same way the backup handler runs a
 * backup. The body becomes a LogicalRestoreRequest, and cacheIfNeeded receives the message,
 * headers and the request's stanza names. The restore service then runs only if that caching step
 * succeeds. The chain's result, or any exception raised while parsing, settles the future built
 * inside the returned Supplier.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.LogicalRestoreRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.LogicalRestoreService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import lombok.val;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogicalRestoreServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(LogicalRestoreServiceHandler.class);

    private final LogicalRestoreService logicalRestoreService;

    /**
     * Spring supplies the publisher, the restore service and the message cache; the first and last
     * go straight to the base class.
     */
    @Autowired
    public LogicalRestoreServiceHandler(AdbmGrpcResponsePublisher publisher,
                                        LogicalRestoreService logicalRestoreService,
                                        CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.logicalRestoreService = logicalRestoreService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // The Supplier delays parsing and execution until get() is called, and a new future is
        // built on every call.
        return () -> Future.future(promise -> {
            try {
                val request = (LogicalRestoreRequest) ProtoUtil.jsonToProtobuf(message.body(), LogicalRestoreRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // The caching future must succeed before compose starts the restore; a failed
                // cache step skips the restore and becomes the final result.
                cacheIfNeeded(message, headers, getStanzaNames(request.getStanzaList()))
                        .compose(v -> logicalRestoreService.execute(request))
                        .onComplete(promise);
            } catch (Exception ex) {
                log.error("Failed to start request: " + headers + "; " + ex.getMessage(), ex);
                // The catch handles only synchronous failures such as a bad body or a failed cast,
                // so they reach the caller as a failed future.
                promise.fail(ex);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.LOGICAL_RESTORE;
    }
}

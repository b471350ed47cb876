/*
 * Starts a segment recovery for a JSON event-bus message. The body is parsed into a
 * RecoverSegmentRequest and passed to RecoverSegmentService.execute, and that future's result
 * completes the one the Supplier returns. No cacheIfNeeded step comes first. A failure to parse or
 * cast is logged with the headers and returned as a failed future.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.RecoverSegmentRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.RecoverSegmentService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import lombok.val;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RecoverSegmentRequestHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(RecoverSegmentRequestHandler.class);
    private final RecoverSegmentService recoverSegmentService;

    /**
     * The cache service comes before the segment service here, unlike the sibling handlers. Spring
     * matches constructor arguments by type, so the order does not matter.
     */
    public RecoverSegmentRequestHandler(AdbmGrpcResponsePublisher publisher,
                                        CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                        RecoverSegmentService recoverSegmentService) {
        super(publisher, cacheMessageService);
        this.recoverSegmentService = recoverSegmentService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // The Supplier creates a new future, and a new recovery run, each time get() is called.
        return () -> Future.future(promise -> {
            try {
                val recoverSegmentRequest = (RecoverSegmentRequest) ProtoUtil.jsonToProtobuf(message.body(),
                        RecoverSegmentRequest.newBuilder());
                log.debug("Received recover to restore point request: {}", message.body());
                // onComplete copies the service's success or failure into the promise without
                // changing it.
                recoverSegmentService.execute(recoverSegmentRequest).onComplete(promise);
            } catch (Exception ex) {
                // With two placeholders and two arguments, SLF4J logs only the headers and the
                // message text; no stack trace is written.
                log.error("Failed to start request: {}: {}", headers, ex.getMessage());
                promise.fail(ex);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.RECOVER_SEGMENT;
    }

}

/*
 * Runs a logical backup for a JSON event-bus message. The body is parsed into a
 * LogicalBackupRequest, then the message, headers and stanza names taken from the request go to
 * the base class's cacheIfNeeded. The backup service runs only after that future succeeds.
 * Whatever that chain ends with, success or failure, completes the future that the supplier hands
 * back.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.LogicalBackupRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.LogicalBackupService;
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
public class LogicalBackupServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(LogicalBackupServiceHandler.class);
    private final LogicalBackupService logicalBackupService;

    @Autowired
    public LogicalBackupServiceHandler(AdbmGrpcResponsePublisher publisher,
                                       LogicalBackupService logicalBackupService,
                                       CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.logicalBackupService = logicalBackupService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // Nothing runs until the Supplier's get() is called, and each call parses the body again
        // and starts a new run.
        return () -> Future.future(promise -> {
            try {
                // If the body does not parse into this request type, the exception lands in the
                // catch below, so neither caching nor the backup starts.
                val request = (LogicalBackupRequest) ProtoUtil.jsonToProtobuf(message.body(), LogicalBackupRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // compose calls execute only when the caching future succeeds; if caching fails,
                // that failure passes through unchanged.
                cacheIfNeeded(message,
                        headers,
                        getStanzaNames(request.getStanzaList()))
                        .compose(v -> logicalBackupService.execute(request))
                        .onComplete(promise);
            } catch (Exception ex) {
                log.error("Failed to start request: " + headers + "; " + ex.getMessage(), ex);
                // Failing the promise instead of rethrowing means a caller sees every error,
                // synchronous or asynchronous, through the returned future.
                promise.fail(ex);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        // Each handler in this package returns its own AgentOperation constant; this one is
        // LOGICAL_BACKUP.
        return AgentOperation.LOGICAL_BACKUP;
    }

}

/*
 * Starts a cluster recovery for a JSON event-bus message. The body is parsed into a
 * RecoverClusterRequest and handed straight to RecoverClusterService.recover, whose future
 * completes the promise. Unlike the backup and restore handlers, this one calls cacheIfNeeded
 * nowhere, so recovery begins right after parsing. Parse errors are caught and returned as a
 * failed future, not thrown from the Supplier.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.RecoverClusterRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.RecoverClusterService;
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
public class RecoverClusterServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(RecoverClusterServiceHandler.class);
    private final RecoverClusterService recoverClusterService;

    /**
     * Spring injects these dependencies by type through this constructor; the publisher and cache
     * go to the base class.
     */
    public RecoverClusterServiceHandler(AdbmGrpcResponsePublisher publisher,
                                        RecoverClusterService recoverClusterService,
                                        CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.recoverClusterService = recoverClusterService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // No work happens until the Supplier's get() is called; each call parses and recovers
        // afresh.
        return () -> Future.future(promise -> {
            try {
                val request = (RecoverClusterRequest) ProtoUtil.jsonToProtobuf(message.body(), RecoverClusterRequest.newBuilder());
                log.debug("Received recover cluster command request for executing {}", message.body());
                // The service's result, success or failure, is forwarded to the promise unchanged
                // by onComplete.
                recoverClusterService.recover(request).onComplete(promise);
            } catch (Exception ex) {
                log.error("Failed to start request: " + headers + "; " + ex.getMessage(), ex);
                // This covers only exceptions raised before recover returns, such as a malformed
                // body.
                promise.fail(ex);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.RECOVER_CLUSTER;
    }
}

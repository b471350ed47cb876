/*
 * Turns an event-bus message whose JSON body parses into a StartBackupRequest into a deferred
 * backup start. The inherited cacheIfNeeded step receives the request's stanza names and must
 * succeed before StartBackupService runs. The service's result completes the future that the
 * supplier returns, as does any failure along the way.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.StartBackupRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.StartBackupService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StartBackupServiceHandler extends AbstractServiceHandler {

    private static final Logger log = LoggerFactory.getLogger(StartBackupServiceHandler.class);

    /**
     * Injected once and shared by every supplier this handler creates; it runs only after the
     * cache step.
     */
    private final StartBackupService startBackupService;

    @Autowired
    public StartBackupServiceHandler(AdbmGrpcResponsePublisher adbmGrpcResponsePublisher,
                                     StartBackupService startBackupService,
                                     CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(adbmGrpcResponsePublisher, cacheMessageService);
        this.startBackupService = startBackupService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> msg, Headers headers) {
        // Nothing runs until the supplier's get is called, and each call parses the body again and
        // builds a fresh future.
        return () -> Future.<AdbmGrpcResponse>future(promise -> {
            try {
                StartBackupRequest startBackupRequest = ProtoUtil.jsonToProtobuf(msg.body(), StartBackupRequest.newBuilder());
                log.debug("Received request for executing {}", msg.body());

                // compose calls execute only after the cache future succeeds; if caching fails,
                // the service is skipped and that failure reaches the promise through onComplete.
                cacheIfNeeded(msg, headers, getStanzaNames(startBackupRequest.getStanzaList()))
                        .compose(cache -> startBackupService.execute(startBackupRequest))
                        .onComplete(promise);
            } catch (Exception e) {
                // Catches failures thrown before the chain is wired, such as a body that does not
                // parse, so the caller gets a failed future instead of an exception.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.START_BINARY_BACKUP;
    }
}

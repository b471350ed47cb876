/*
 * Handles APPLY_CONFIG messages. The JSON body is parsed into an ApplyBackupConfigRequest, and the
 * base handler's cacheIfNeeded step runs with the request's stanza names. ApplyBackupConfigService
 * applies the configuration only after that step succeeds. The resulting future completes the
 * promise behind the supplier, so parse errors and service failures both reach the caller as a
 * failed future.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.ApplyBackupConfigService;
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
public class ApplyBackupConfigServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(ApplyBackupConfigServiceHandler.class);

    private final ApplyBackupConfigService applyBackupConfigService;

    @Autowired
    public ApplyBackupConfigServiceHandler(AdbmGrpcResponsePublisher publisher,
                                           ApplyBackupConfigService applyBackupConfigService,
                                           CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.applyBackupConfigService = applyBackupConfigService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // Nothing is parsed until the supplier is invoked, so building the supplier never fails on
        // a bad body.
        return () ->
            Future.future(promise -> {
                try {
                    ApplyBackupConfigRequest request = ProtoUtil.jsonToProtobuf(message.body(), ApplyBackupConfigRequest.newBuilder());
                    log.debug("Received request for executing {}", message.body());
                    // compose makes the service call depend on caching. If cacheIfNeeded fails,
                    // execute is never called and that failure completes the promise.
                    this.cacheIfNeeded(message, headers, getStanzaNames(request.getStanzaList()))
                            .compose(v -> this.applyBackupConfigService.execute(request))
                            .onComplete(promise);
                } catch (Exception e) {
                    // Synchronous errors, such as malformed JSON, are logged with the headers and
                    // turned into a failed future instead of escaping the supplier.
                    log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                    promise.fail(e);
                }
            });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.APPLY_CONFIG;
    }
}

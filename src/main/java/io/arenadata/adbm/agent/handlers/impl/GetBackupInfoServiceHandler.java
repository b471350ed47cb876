/*
 * Serves GET_BACKUP_INFO through AbstractServiceHandler. The supplier it returns parses the JSON
 * body into a GetBackupInfoRequest and runs the inherited cacheIfNeeded step with stanza names
 * drawn from the request by getStanzaNamesFromGetBackupInfoRequest. It then asks
 * GetBackupInfoService for the backup information. Either the service's future or a caching
 * failure, which skips the service, completes the future the supplier hands back.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.GetBackupInfoRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.GetBackupInfoService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GetBackupInfoServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(GetBackupInfoServiceHandler.class);
    private final GetBackupInfoService getBackupInfoService;

    @Autowired
    public GetBackupInfoServiceHandler(AdbmGrpcResponsePublisher publisher,
                                       GetBackupInfoService getBackupInfoService,
                                       CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.getBackupInfoService = getBackupInfoService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // Nothing runs until the supplier's get() is called, and each call builds a fresh future
        // and repeats the parse, the caching step and the service call.
        return () -> Future.future(promise -> {
            try {
                GetBackupInfoRequest request = ProtoUtil.jsonToProtobuf(message.body(), GetBackupInfoRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());

                // The service runs only after the caching future succeeds; a failure there goes
                // straight to the promise.
                cacheIfNeeded(message, headers, getStanzaNamesFromGetBackupInfoRequest(request.getStanzaList()))
                        .compose(v -> getBackupInfoService.execute(request))
                        .onComplete(promise);
            } catch (Exception e) {
                // Only synchronous throws reach this catch, such as a body that does not parse;
                // they fail the promise instead of escaping get().
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_BACKUP_INFO;
    }
}

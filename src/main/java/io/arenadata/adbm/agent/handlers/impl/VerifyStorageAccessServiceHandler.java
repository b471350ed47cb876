/*
 * Dispatches storage access checks: the JSON body becomes a VerifyStorageRequest, and its access
 * type selects one of the injected VerifyStorageAccessService beans, whose future completes the
 * returned one. Unlike the other handlers here, it has no cacheIfNeeded step, and the service runs
 * directly after parsing.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.VerifyStorageRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.VerifyStorageAccessService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VerifyStorageAccessServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(VerifyStorageAccessServiceHandler.class);

    /**
     * Built once in the constructor and only read afterwards, with one entry per access type
     * reported by the services.
     */
    private final Map<VerifyStorageRequest.AccessType, VerifyStorageAccessService> verifyStorageAccessServices;

    @Autowired
    public VerifyStorageAccessServiceHandler(AdbmGrpcResponsePublisher adbmGrpcResponsePublisher,
                                             List<VerifyStorageAccessService> verifyStorageAccessServices,
                                             CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(adbmGrpcResponsePublisher, cacheMessageService);
        // Collectors.toMap throws IllegalStateException when two services report the same access
        // type, so construction fails instead of keeping one of them.
        this.verifyStorageAccessServices = verifyStorageAccessServices.stream()
                .collect(Collectors.toMap(VerifyStorageAccessService::getAccessType, Function.identity()));
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> msg, Headers headers) {
        return () -> Future.<AdbmGrpcResponse>future(promise -> {
            try {
                VerifyStorageRequest verifyStorageRequest =
                        ProtoUtil.jsonToProtobuf(msg.body(), VerifyStorageRequest.newBuilder());
                log.debug("Received request for executing {}", msg.body());
                // If no service is registered for the request's access type, get returns null and
                // the call throws a NullPointerException, which the catch below turns into a
                // failed promise.
                verifyStorageAccessServices.get(verifyStorageRequest.getAccessType()).execute(verifyStorageRequest)
                    .onComplete(promise);
            } catch (Exception e) {
                // Logs the headers and the exception message without the stack trace, then fails
                // the promise.
                log.error("Failed to start request: {}: {}", headers, e.getMessage());
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.VERIFY_STORAGE_ACCESS;
    }
}

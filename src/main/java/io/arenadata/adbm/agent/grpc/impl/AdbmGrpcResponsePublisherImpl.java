/*
 * Sends an operation's response to a manager server through a Vert.x circuit breaker. publish
 * hands the breaker a handler that runs sendResponse. sendResponse first passes the response
 * through the message limiter, then picks a stub: the manager named in the replyTo header, or else
 * any manager discovery returns. A successful send removes the cached request and completes the
 * promise. A failed send drops that manager's target from discovery and fails the promise, so the
 * breaker's future fails.
 */
package io.arenadata.adbm.agent.grpc.impl;

import ADBM.common.AdbmGrpcResponse;

import com.google.protobuf.Empty;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.dto.ManagerServerStub;
import io.arenadata.adbm.agent.dto.OperationResponse;
import io.arenadata.adbm.agent.grpc.AdbmGrpcMessageLimiter;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;
import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;

import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AdbmGrpcResponsePublisherImpl implements AdbmGrpcResponsePublisher {
    private static final Logger log = LoggerFactory.getLogger(AdbmGrpcResponsePublisherImpl.class);
    private final ManagerDiscoveryService managerDiscoveryService;
    private final CircuitBreaker circuitBreaker;
    private final CacheMessageService<String, MessageContext<String>> cacheMessageService;
    private final AdbmGrpcMessageLimiter messageLimiter;

    @Override
    public Future<Void> publish(OperationResponse response) {
        // The returned future is settled by the promise the breaker passes to the handler, which
        // sendResponse completes or fails.
        return circuitBreaker.execute(publishExecute(response));
    }

    /**
     * The debug log runs when the handler is built, once per publish call, before the breaker
     * decides whether to run it.
     */
    private Handler<Promise<Void>> publishExecute(OperationResponse response) {
        log.debug("Try to send agent response for operationId: {}, operation: {}, requestId: {}",
                response.getOperationId(), response.getOperation(), response.getGrpcResponse().getHeaders().getId());
        return promise -> sendResponse(response, promise);
    }

    private void sendResponse(OperationResponse response, Promise<Void> promise) {
        AdbmGrpcResponse adbmResponse = messageLimiter.limitCommands(response.getGrpcResponse());

        // get(replyTo) yields an Optional, so it is wrapped and filtered. If the replyTo manager
        // is unknown, the empty result is dropped and the no-argument get supplies any available
        // manager; that may still be empty.
        Optional<ManagerServerStub> stub = Optional
                .of(managerDiscoveryService.get(adbmResponse.getHeaders().getReplyTo()))
                .filter(Optional::isPresent)
                .orElseGet(managerDiscoveryService::get);

        if (stub.isPresent()) {
            stub.get().getStub().sendAgentResponse(adbmResponse)
                    .onSuccess(res -> {
                        // A failure while logging or evicting the cache is only logged, so the
                        // send still counts as successful and the promise completes.
                        try {
                            log.debug("Response for operationId: {}, operation: {}, requestId: {}, has been sent successfully",
                                    response.getOperationId(), response.getOperation(),
                                    adbmResponse.getHeaders().getId());
                            // The cache entry is located by operationId plus the request id from
                            // the sent headers.
                            cacheMessageService.removeByRequestId(response.getOperationId(), adbmResponse.getHeaders().getId());
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }

                        promise.complete();
                    })
                    .onFailure(error -> {
                        String errorMessage = ExceptionUtils.getRootCauseMessage(error);
                        log.error("Failed send response: " + errorMessage, error);
                        // The manager that failed is forgotten, so a later attempt's stub lookup
                        // cannot return the same target until it is discovered again.
                        managerDiscoveryService.remove(stub.get().getTarget());
                        // Only the root-cause message is kept in the IllegalStateException that
                        // fails the promise.
                        promise.fail(new IllegalStateException(errorMessage));
                    });
        } else {
            log.error("No any available manager server");
            // With no stub, nothing is sent and the promise fails at once.
            promise.fail(new IllegalStateException("No any available manager server"));
        }
    }

    public AdbmGrpcResponsePublisherImpl(ManagerDiscoveryService managerDiscoveryService,
                                         CircuitBreaker circuitBreaker,
                                         CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                         AdbmGrpcMessageLimiter messageLimiter) {
        this.managerDiscoveryService = managerDiscoveryService;
        this.circuitBreaker = circuitBreaker;
        this.cacheMessageService = cacheMessageService;
        this.messageLimiter = messageLimiter;
    }
}

/*
 * Handles terminate messages: the JSON body becomes a TerminateRequest, its stanza list goes to
 * the inherited cacheIfNeeded step, and TerminateService runs once that step succeeds. The
 * supplier returned by getExecutableFunction defers all of this until it is invoked. Its future
 * carries the service's response or the first failure.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.TerminateRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.TerminateService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TerminateServiceHandler extends AbstractServiceHandler {

    private static final Logger log = LoggerFactory.getLogger(TerminateServiceHandler.class);

    private final TerminateService terminateService;

    @Autowired
    public TerminateServiceHandler(AdbmGrpcResponsePublisher adbmGrpcResponsePublisher,
                                   TerminateService terminateService,
                                   CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(adbmGrpcResponsePublisher, cacheMessageService);
        this.terminateService = terminateService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> msg, Headers headers) {
        // Each get call builds a new future, and the promise is completed either by onComplete or
        // by the catch block.
        return () -> Future.<AdbmGrpcResponse>future(promise -> {
            try {
                TerminateRequest terminateRequest = ProtoUtil.jsonToProtobuf(msg.body(), TerminateRequest.newBuilder());
                log.debug("Received request for executing {}", msg.body());

                // If cacheIfNeeded fails, compose skips the terminate call entirely and the
                // failure propagates to the promise.
                cacheIfNeeded(msg, headers, getStanzaNames(terminateRequest.getStanzaList()))
                        .compose(cache -> terminateService.execute(terminateRequest))
                        .onComplete(promise);
            } catch (Exception e) {
                // A body that fails to parse never reaches the debug log above, so this line with
                // the headers is the only trace of that request.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.TERMINATE;
    }
}

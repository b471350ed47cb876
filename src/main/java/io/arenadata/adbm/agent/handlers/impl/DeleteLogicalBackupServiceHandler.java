/*
 * Deletes logical backups for the stanzas listed in a DeleteLogicalBackupRequest, running as an
 * AbstractServiceHandler under DELETE_LOGICAL_BACKUP. The supplier it builds parses the JSON body
 * and first runs the inherited cacheIfNeeded step with the message, the headers and the stanza
 * names taken from the request. Only after that step succeeds does it call
 * DeleteLogicalBackupService. Whatever happens in that chain settles the returned future.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.DeleteLogicalBackupRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.DeleteLogicalBackupService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeleteLogicalBackupServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(DeleteLogicalBackupServiceHandler.class);
    private final DeleteLogicalBackupService service;

    @Autowired
    public DeleteLogicalBackupServiceHandler(AdbmGrpcResponsePublisher publisher,
                                             DeleteLogicalBackupService service,
                                             CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.service = service;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                DeleteLogicalBackupRequest request = ProtoUtil.jsonToProtobuf(message.body(), DeleteLogicalBackupRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // compose chains the two steps: if the caching future fails, service.execute is
                // never called and the failure reaches the promise directly; otherwise the service
                // result completes it.
                cacheIfNeeded(message, headers, getStanzaNames(request.getStanzaList()))
                        .compose(v -> service.execute(request))
                        .onComplete(promise);
            } catch (Exception e) {
                // Covers synchronous throws only, such as a bad JSON body or an exception raised
                // while building the chain; asynchronous failures travel through onComplete.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.DELETE_LOGICAL_BACKUP;
    }
}

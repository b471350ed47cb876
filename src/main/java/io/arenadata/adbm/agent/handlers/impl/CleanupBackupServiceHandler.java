/*
 * Handles CLEANUP_BACKUP messages. The JSON body becomes a CleanupBackupRequest, and the base
 * handler's cacheIfNeeded step runs with the names of its cleanup stanzas. CleanupBackupService
 * performs the cleanup only after that step succeeds. Everything runs lazily inside the returned
 * supplier, and any synchronous error is logged and reported through the same promise.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CleanUpStanza;
import ADBM.agent.CleanupBackupRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.CleanupBackupService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;

import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CleanupBackupServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(CleanupBackupServiceHandler.class);

    private final CleanupBackupService cleanupBackupService;

    @Autowired
    public CleanupBackupServiceHandler(AdbmGrpcResponsePublisher publisher,
                                       CleanupBackupService cleanupBackupService,
                                       CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.cleanupBackupService = cleanupBackupService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () ->
            Future.future(promise -> {
                try {
                    CleanupBackupRequest request = ProtoUtil.jsonToProtobuf(message.body(), CleanupBackupRequest.newBuilder());
                    log.debug("Received request for executing {}", message.body());
                    // compose chains the cleanup after caching. A failed cache step skips
                    // cleanupBackupService.execute, and its failure completes the promise.
                    this.cacheIfNeeded(message, headers, getCleanUpStanzaNames(request.getStanzaList()))
                            .compose(v -> this.cleanupBackupService.execute(request))
                            .onComplete(promise);
                } catch (Exception e) {
                    // Covers malformed JSON and any exception thrown while building the chain; the
                    // error becomes the supplier's failed future.
                    log.error("Cleanup action failed: " + e.getMessage(), e);
                    promise.fail(e);
                }
            });
    }

    /**
     * Collects stanza names into a set, so a duplicate name is passed once and an empty stanza
     * list yields an empty set.
     */
    private Set<String> getCleanUpStanzaNames(Collection<CleanUpStanza> stanzas) {
        return stanzas.stream().map(CleanUpStanza::getName).collect(Collectors.toSet());
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.CLEANUP_BACKUP;
    }
}

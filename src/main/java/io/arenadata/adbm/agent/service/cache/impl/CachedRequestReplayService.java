/*
 * Reads every cached operation context and sends each of its requests over the event bus to the
 * address named by the context's operation, carrying the request's original headers and body.
 */
package io.arenadata.adbm.agent.service.cache.impl;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.handlers.MessageMetadata;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Sends the requests cached before a restart to their operations again, marked as from the cache
 * so they are not cached twice; each stays cached until its response reaches the manager.
 */
@Service
public class CachedRequestReplayService {
    private static final Logger log = LoggerFactory.getLogger(CachedRequestReplayService.class);

    private final Vertx vertx;
    private final CacheMessageService<String, MessageContext<String>> cacheMessageService;

    public CachedRequestReplayService(@Qualifier("coreVertx") Vertx vertx,
                                      CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        this.vertx = vertx;
        this.cacheMessageService = cacheMessageService;
    }

    /**
     * Must run after the handler verticles are deployed, or a send finds no consumer at its
     * address; VertxConfiguration calls it only once the main and additional verticles are up.
     */
    public void replay() {
        cacheMessageService.getAll().forEach(context -> context.getRequests().forEach(request -> {
            log.info("Replay cached request {} of operation {}, operationId {}",
                    request.getRequestId(), context.getOperation(), context.getOperationId());
            // send goes to one consumer and sets no reply handler, so replay returns at once
            // without waiting for any operation to finish; the original headers travel as one
            // string value under HEADERS.
            vertx.eventBus().send(context.getOperation(), request.getBody(), new DeliveryOptions()
                    .addHeader(MessageMetadata.HEADERS.getHeader(), request.getHeaders())
                    .addHeader(MessageMetadata.IS_FROM_CACHE.getHeader(), Boolean.TRUE.toString()));
        }));
    }
}

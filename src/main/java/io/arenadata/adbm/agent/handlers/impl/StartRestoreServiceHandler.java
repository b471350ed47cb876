/*
 * Handles restore-start messages in the same shape as the backup handler: the JSON body is parsed
 * into a StartRestoreRequest, the inherited cacheIfNeeded step runs, and StartRestoreService
 * follows. Unlike the backup handler, stanza names come from each segment backup entry rather than
 * from a top-level list.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.SegmentBackupInfo;
import ADBM.agent.StartRestoreRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.StartRestoreService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StartRestoreServiceHandler extends AbstractServiceHandler {

    private static final Logger log = LoggerFactory.getLogger(StartRestoreServiceHandler.class);

    private final StartRestoreService startRestoreService;

    public StartRestoreServiceHandler(AdbmGrpcResponsePublisher adbmGrpcResponsePublisher,
                                      StartRestoreService startRestoreService,
                                      CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(adbmGrpcResponsePublisher, cacheMessageService);
        this.startRestoreService = startRestoreService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> msg, Headers headers) {
        // The deferred future completes with the service's response, or fails with the cache
        // step's error, the service's error or a parsing error.
        return () -> Future.<AdbmGrpcResponse>future(promise -> {
            try {
                StartRestoreRequest startRestoreRequest = ProtoUtil.jsonToProtobuf(msg.body(), StartRestoreRequest.newBuilder());
                log.debug("Received request for executing {}", msg.body());

                // Stanzas are gathered from every SegmentBackupInfo into a set, so segments
                // sharing a stanza count once: entries with stanzas a, a and b yield {a, b}, and
                // an empty segment list yields an empty set.
                cacheIfNeeded(msg, headers, getStanzaNames(startRestoreRequest.getSegmentBackupNamesList().stream()
                        .map(SegmentBackupInfo::getStanza)
                        .collect(Collectors.toSet())))
                        .compose(cache -> startRestoreService.execute(startRestoreRequest))
                        .onComplete(promise);
            } catch (Exception e) {
                // Synchronous failures, including a malformed body, are logged with the headers
                // and turned into a failed promise instead of escaping the supplier.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.START_BINARY_RESTORE;
    }
}

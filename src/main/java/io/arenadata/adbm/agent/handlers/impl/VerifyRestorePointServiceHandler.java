/*
 * Handles restore-point verification messages by parsing the JSON body into a
 * VerifyRestorePointRequest and running VerifyRestorePointService after the inherited
 * cacheIfNeeded step. Stanza names are derived from the request's segment backup entries, the same
 * way the restore handler derives them. The returned supplier's future reports either the
 * verification response or the first failure.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.SegmentBackupInfo;
import ADBM.agent.VerifyRestorePointRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.VerifyRestorePointService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VerifyRestorePointServiceHandler extends AbstractServiceHandler {

    private static final Logger log = LoggerFactory.getLogger(VerifyRestorePointServiceHandler.class);

    /**
     * A single injected service is used for every message; the handler keeps no per-request state
     * in fields.
     */
    private final VerifyRestorePointService verifyRestorePointService;

    @Autowired
    public VerifyRestorePointServiceHandler(AdbmGrpcResponsePublisher adbmGrpcResponsePublisher,
                                            VerifyRestorePointService verifyRestorePointService,
                                            CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(adbmGrpcResponsePublisher, cacheMessageService);
        this.verifyRestorePointService = verifyRestorePointService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> msg, Headers headers) {
        // Parsing, logging and the chain all happen inside the promise handler, so any exception
        // they throw lands in the catch below.
        return () -> Future.<AdbmGrpcResponse>future(promise -> {
            try {
                VerifyRestorePointRequest verifyRestorePointRequest = ProtoUtil.jsonToProtobuf(msg.body(), VerifyRestorePointRequest.newBuilder());
                log.debug("Received request for executing {}", msg.body());

                // toSet collapses repeated stanzas, so ten segments all in stanza s produce just
                // {s}; the set's iteration order is not defined.
                cacheIfNeeded(msg, headers, getStanzaNames(verifyRestorePointRequest.getSegmentBackupNamesList().stream()
                        .map(SegmentBackupInfo::getStanza)
                        .collect(Collectors.toSet())))
                        .compose(cache -> verifyRestorePointService.execute(verifyRestorePointRequest))
                        .onComplete(promise);
            } catch (Exception e) {
                // The failure is reported through the promise, so the caller sees a failed future
                // instead of a thrown exception.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.VERIFY_RESTORE_POINT;
    }
}

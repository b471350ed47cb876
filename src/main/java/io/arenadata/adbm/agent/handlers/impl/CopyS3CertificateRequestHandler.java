/*
 * Handles COPY_S3_CERTIFICATE messages, but only when the headers target the dispatcher segment
 * alone. It then parses the body into a CopyS3CertificateRequest and lets S3SslCertificateService
 * copy the certificate. The service's future completes the promise returned by the supplier.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CopyS3CertificateRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.S3SslCertificateService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CopyS3CertificateRequestHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(CopyS3CertificateRequestHandler.class);
    private final S3SslCertificateService s3SslCertificateService;

    public CopyS3CertificateRequestHandler(AdbmGrpcResponsePublisher publisher,
                                           CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                           S3SslCertificateService s3SslCertificateService) {
        super(publisher, cacheMessageService);
        this.s3SslCertificateService = s3SslCertificateService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () ->
            Future.future(promise -> {
                try {
                    // The guard passes only for exactly one segment id equal to
                    // DISPATCHER_SEGMENT_ID. Two or more ids fail the size check. An empty list
                    // makes getSegmentIds(0) throw an IndexOutOfBoundsException, which the catch
                    // below also turns into a failure.
                    if (headers.getSegmentIdsList().size() > 1 || headers.getSegmentIds(0) != HandleResponseUtil.DISPATCHER_SEGMENT_ID) {
                        throw new IllegalArgumentException("Only execution on master is allowed");
                    }
                    // Parsing happens after the guard, so a request aimed at other segments is
                    // rejected without reading its body.
                    CopyS3CertificateRequest request = ProtoUtil.jsonToProtobuf(message.body(),
                        CopyS3CertificateRequest.newBuilder());
                    log.debug("Received copy s3 certificate request: {}", message.body());
                    this.s3SslCertificateService
                        .copy(request)
                        .onComplete(promise);
                } catch (Exception e) {
                    // Only the exception message is logged, without the stack trace. The exception
                    // itself still fails the promise.
                    log.error("Failed to start request: {}: {}", headers, e.getMessage());
                    promise.fail(e);
                }
            });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.COPY_S3_CERTIFICATE;
    }
}

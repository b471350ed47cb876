/*
 * Saves an S3 SSL certificate received as a JSON event-bus message. The body is parsed into a
 * SaveS3SslCertificateRequest and handed to S3SslCertificateService.save. That future's result
 * completes the future made inside the returned Supplier. No cacheIfNeeded step comes first. A
 * body that fails to parse or cast is logged with the headers and returned as a failed future.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.SaveS3SslCertificateRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.S3SslCertificateService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import lombok.val;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SaveS3SslCertificateServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(SaveS3SslCertificateServiceHandler.class);
    private final S3SslCertificateService s3SslCertificateService;

    /**
     * The base class receives the publisher and message cache, and the certificate service is kept
     * for this handler's own use.
     */
    @Autowired
    public SaveS3SslCertificateServiceHandler(AdbmGrpcResponsePublisher publisher,
                                              S3SslCertificateService s3SslCertificateService,
                                              CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.s3SslCertificateService = s3SslCertificateService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // Nothing happens until the Supplier's get() is called, and each call parses the body and
        // saves again.
        return () -> Future.future(promise -> {
            try {
                val request = (SaveS3SslCertificateRequest) ProtoUtil.jsonToProtobuf(message.body(), SaveS3SslCertificateRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // onComplete hands the service's success or failure to the promise unchanged.
                s3SslCertificateService.save(request).onComplete(promise);
            } catch (Exception ex) {
                log.error("Failed to start request: " + headers + "; " + ex.getMessage(), ex);
                promise.fail(ex);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        // SAVE_S3_SSL_CERTIFICATE belongs to this handler alone; none of the other handlers here
        // return it.
        return AgentOperation.SAVE_S3_SSL_CERTIFICATE;
    }
}

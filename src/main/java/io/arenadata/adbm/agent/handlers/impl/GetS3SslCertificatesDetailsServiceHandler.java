/*
 * Returns details of S3 SSL certificates for a GetS3SslCertificatesDetailsRequest. handle parses
 * the JSON body, asks S3SslCertificateService for the details, converts the response to JSON and
 * replies with it. A failure in parsing, in the service or in the conversion is answered with code
 * 500 and the root cause's message.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.GetS3SslCertificatesDetailsRequest;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.operation.S3SslCertificateService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.eventbus.Message;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GetS3SslCertificatesDetailsServiceHandler implements ServiceHandler<String> {
    private static final Logger log = LoggerFactory.getLogger(GetS3SslCertificatesDetailsServiceHandler.class);
    private final S3SslCertificateService s3SslCertificateService;

    @Autowired
    public GetS3SslCertificatesDetailsServiceHandler(S3SslCertificateService s3SslCertificateService) {
        this.s3SslCertificateService = s3SslCertificateService;
    }


    @Override
    public void handle(Message<String> message) {
        try {
            GetS3SslCertificatesDetailsRequest request = ProtoUtil.jsonToProtobuf(message.body(), GetS3SslCertificatesDetailsRequest.newBuilder());
            log.debug("Received request for executing {}", message.body());
            // map runs only on success; an exception thrown inside it, such as one from
            // protobufToJson, turns the future into a failure handled by onFailure below.
            s3SslCertificateService.get(request)
                    .map(response -> {
                        log.debug("Got s3 ca certificate by filename: {}", request.getFilename());
                        return ProtoUtil.protobufToJson(response);
                    })
                    .onSuccess(message::reply)
                    .onFailure(error -> {
                        log.error(error.getMessage(), error);
                        message.fail(500, ExceptionUtils.getRootCauseMessage(error));
                    });
        } catch (Exception e) {
            log.error("Failed to start request: " + e.getMessage(), e);
            message.fail(500, ExceptionUtils.getRootCauseMessage(e));
        }
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_S3_SSL_CERTIFICATES_DETAILS;
    }
}

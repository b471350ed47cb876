/*
 * Reports database cluster information for the command type named in an AdbInfoRequest. handle
 * parses the JSON body and asks AdbConfigurationFactory to create the AdbInfoResponse for that
 * type. It replies with the result as JSON, and failures are answered with code 500.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.AdbInfoRequest;
import ADBM.agent.AdbInfoResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.service.discovery.AdbConfigurationFactory;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.eventbus.Message;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GetAdbVersionHandler implements ServiceHandler<String> {

    private static final Logger log = LoggerFactory.getLogger(GetAdbVersionHandler.class);
    private final AdbConfigurationFactory<AdbInfoResponse> adbConfigurationFactory;

    public GetAdbVersionHandler(AdbConfigurationFactory<AdbInfoResponse> adbConfigurationFactory) {
        this.adbConfigurationFactory = adbConfigurationFactory;
    }

    @Override
    public void handle(Message<String> requestMessage) {
        try {
            AdbInfoRequest adbInfoRequest = ProtoUtil.jsonToProtobuf(requestMessage.body(), AdbInfoRequest.newBuilder());
            adbConfigurationFactory
                    .create(adbInfoRequest.getType())
                    .onSuccess(res -> {
                        String message = ProtoUtil.protobufToJson(res);
                        log.debug("Got adb cluster version: {}", message);
                        requestMessage.reply(message);
                    })
                    .onFailure(error -> {
                        log.error(error.getMessage(), error);
                        // This reply carries error.getMessage() as is, unlike the synchronous path
                        // below, which reports the root cause's class and message.
                        requestMessage.fail(500, error.getMessage());
                    });
        } catch (Exception e) {
            // Reached when the body is not valid JSON for AdbInfoRequest, or when create throws
            // before returning a future.
            log.error("Failed to start request: " + e.getMessage(), e);
            requestMessage.fail(500, ExceptionUtils.getRootCauseMessage(e));
        }
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_ADB_VERSION;
    }
}

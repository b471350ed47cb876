/*
 * Replies to an event-bus request with the database segment configuration under
 * GET_ADB_SEGMENT_CONFIGURATIONS. The configuration is fetched through AdbConfigurationFactory and
 * serialized to JSON. The message body is never read, so any payload yields the same answer.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.AdbSegmentConfigurationResponse;
import ADBM.agent.CommandType;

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
public class GetSegmentGroupsHandler implements ServiceHandler<String> {

    private static final Logger log = LoggerFactory.getLogger(GetSegmentGroupsHandler.class);
    private final AdbConfigurationFactory<AdbSegmentConfigurationResponse> adbConfigurationFactory;

    public GetSegmentGroupsHandler(AdbConfigurationFactory<AdbSegmentConfigurationResponse> adbConfigurationFactory) {
        this.adbConfigurationFactory = adbConfigurationFactory;
    }

    @Override
    public void handle(Message<String> emptyRequest) {
        adbConfigurationFactory
                .create(CommandType.SQL)
                .onSuccess(res -> {
                    String message = ProtoUtil.protobufToJson(res);
                    log.debug("Got adb segment configurations: {}", message);
                    emptyRequest.reply(message);
                })
                .onFailure(error -> {
                    log.error(error.getMessage(), error);
                    // A failure is answered with code 500 and the root cause's class and message
                    // as given by getRootCauseMessage.
                    emptyRequest.fail(500, ExceptionUtils.getRootCauseMessage(error));
                });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_ADB_SEGMENT_CONFIGURATIONS;
    }
}

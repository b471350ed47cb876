/*
 * Trims an outgoing AdbmGrpcResponse when its serialized size is over the limit. The limit is the
 * configured max inbound message size, or the fallback when none is set. An oversized message with
 * commands has its whole command list logged and replaced by one placeholder command, keeping
 * every other field.
 */
package io.arenadata.adbm.agent.grpc.impl;

import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.configuration.properties.GrpcProperties;
import io.arenadata.adbm.agent.grpc.AdbmGrpcMessageLimiter;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AdbmGrpcMessageLimiterImpl implements AdbmGrpcMessageLimiter {
    private static final Logger log = LoggerFactory.getLogger(AdbmGrpcMessageLimiterImpl.class);

    //Fallback limit of 40MB when no max inbound message size is configured
    private static final int DEFAULT_MESSAGE_LIMIT_SIZE = 4 * 1024 * 10240;
    private final GrpcProperties grpcProperties;

    @Override
    public AdbmGrpcResponse limitCommands(AdbmGrpcResponse message) {
        // The limit is read on each call; if the Netty server properties or their max size are
        // null, it falls back to 41,943,040 bytes (4 * 1024 * 10240).
        int messageLimit = Optional.ofNullable(grpcProperties.getNettyServerProperties())
            .flatMap(it -> Optional.ofNullable(it.getMaxInboundMessageSize()))
            .orElse(DEFAULT_MESSAGE_LIMIT_SIZE);

        // A message exactly at the limit passes through as the same instance.
        if (message.getSerializedSize() <= messageLimit) {
            return message;
        }

        AdbmGrpcResponse.Builder builder = message.toBuilder();
        List<AdbmGrpcCommand> commandsList = message.getCommandsList();

        // With no commands there is nothing to trim, so an equal copy is built and returned
        // unchanged.
        if (!commandsList.isEmpty()) {
            log.info("AdbmGrpcResponse.commands is too large for the message limit: ");
            log.info(commandsList.toString());

            // Clearing before adding leaves the placeholder as the only command.
            builder.clearCommands();
            builder.addCommands(AdbmGrpcCommand.newBuilder()
                    .setCommand("Commands is logged on the agent's side")
                    .build());
        }

        return builder.build();
    }

    public AdbmGrpcMessageLimiterImpl(GrpcProperties grpcProperties) {
        this.grpcProperties = grpcProperties;
    }
}

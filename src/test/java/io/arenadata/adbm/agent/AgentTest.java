package io.arenadata.adbm.agent;

import ADBM.AdbmAgentServiceGrpc;
import ADBM.common.Headers;

import io.grpc.ManagedChannel;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.vertx.grpc.VertxServer;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * Starts the agent as the program does and calls it through its gRPC port.
 */
@SpringBootTest
@ActiveProfiles("test")
public abstract class AgentTest {
    @Autowired
    protected VertxServer vertxServer;

    protected ManagedChannel channel;
    protected AdbmAgentServiceGrpc.AdbmAgentServiceBlockingStub agent;

    @BeforeEach
    void connect() {
        channel = NettyChannelBuilder.forAddress("127.0.0.1", vertxServer.getPort()).usePlaintext().build();
        agent = AdbmAgentServiceGrpc.newBlockingStub(channel).withDeadlineAfter(60, TimeUnit.SECONDS);
    }

    @AfterEach
    void disconnect() {
        channel.shutdownNow();
    }

    protected static Headers headers(int... segmentIds) {
        Headers.Builder builder = Headers.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setOperationId(UUID.randomUUID().toString())
                .setClusterId(1)
                .setReplyTo("")
                .setTarget("")
                .setTimelineId(1);
        for (int segmentId : segmentIds) {
            builder.addSegmentIds(segmentId);
        }
        return builder.build();
    }
}

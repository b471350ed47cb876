/*
 * Base for integration tests: subclasses send a request through the blocking agent stub, then call
 * awaitResponse with the same headers to collect the reply the agent pushed to the in-test
 * manager. RESPONSES is the only state shared between the manager's handler and the test thread,
 * keyed by header id. Before each test, the Eureka stub is set and discovery is refreshed before a
 * fresh channel opens; the channel closes after the test.
 */
package io.arenadata.adbm.agent;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.when;

import ADBM.AdbmAgentServiceGrpc;
import ADBM.AdbmManagerServiceGrpc;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import com.google.protobuf.Empty;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.LeaseInfo;
import com.netflix.discovery.EurekaClient;
import com.netflix.discovery.shared.Application;

import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.vertx.grpc.VertxServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.ActiveProfiles;

/**
 * Starts the agent as the program does and calls it through its gRPC port. A manager endpoint in
 * the test collects the responses, found by the agent's discovery through a stubbed Eureka client.
 */
@SpringBootTest
@ActiveProfiles("test")
public abstract class AgentTest {
    /**
     * Static, so it spans all tests in the JVM; a concurrent map because gRPC server threads write
     * while test threads poll.
     */
    protected static final Map<String, AdbmGrpcResponse> RESPONSES = new ConcurrentHashMap<>();
    /**
     * Started during class initialization on loopback with port 0, so the OS picks a free port;
     * getPort then reports the real one.
     */
    protected static final Server MANAGER = startManager();

    @Autowired
    protected VertxServer vertxServer;
    @MockBean
    protected EurekaClient eurekaClient;
    @Autowired
    protected ManagerDiscoveryService managerDiscoveryService;

    protected ManagedChannel channel;
    protected AdbmAgentServiceGrpc.AdbmAgentServiceBlockingStub agent;

    @BeforeEach
    void connect() {
        // Any application name resolves to the test manager, so discovery finds it whatever name
        // it asks for.
        when(eurekaClient.getApplication(anyString())).thenReturn(managerApplication(MANAGER.getPort()));
        // The mock is reset after each test, so discovery may have dropped the manager meanwhile.
        managerDiscoveryService.update();
        channel = NettyChannelBuilder.forAddress("127.0.0.1", vertxServer.getPort()).usePlaintext().build();
        // withDeadlineAfter fixes one absolute deadline now, so all calls on this stub during a
        // test share the same 60 seconds counted from connect.
        agent = AdbmAgentServiceGrpc.newBlockingStub(channel).withDeadlineAfter(60, TimeUnit.SECONDS);
    }

    @AfterEach
    void disconnect() {
        channel.shutdownNow();
    }

    /**
     * Fresh random ids on each call keep replies to different requests apart in RESPONSES. Cluster
     * and timeline ids are fixed at 1, and with no arguments no segment ids are set.
     */
    protected static Headers headers(int... segmentIds) {
        Headers.Builder builder = Headers.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setOperationId(UUID.randomUUID().toString())
                .setClusterId(1)
                .setTimelineId(1);
        for (int segmentId : segmentIds) {
            builder.addSegmentIds(segmentId);
        }
        return builder.build();
    }

    /**
     * The response the manager received for the request with these headers.
     */
    protected static AdbmGrpcResponse awaitResponse(Headers headers, long timeoutSec) throws InterruptedException {
        // Polls every 50 ms until the deadline; for example, 60 seconds gives 60000 ms. The entry
        // is removed when read, so waiting twice for the same headers times out the second time.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSec);
        while (System.currentTimeMillis() < deadline) {
            AdbmGrpcResponse response = RESPONSES.remove(headers.getId());
            if (response != null) {
                return response;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No response for request " + headers.getId());
    }

    protected static AdbmGrpcResponse awaitResponse(Headers headers) throws InterruptedException {
        return awaitResponse(headers, 60);
    }

    protected static Application managerApplication(int port) {
        InstanceInfo instance = InstanceInfo.Builder.newBuilder()
                .setAppName("ADBM MANAGER")
                .setHostName("127.0.0.1")
                .setStatus(InstanceInfo.InstanceStatus.UP)
                .setLeaseInfo(LeaseInfo.Builder.newBuilder().build())
                .setMetadata(Collections.singletonMap("grpcPort", String.valueOf(port)))
                .build();
        return new Application("ADBM MANAGER", Collections.singletonList(instance));
    }

    private static Server startManager() {
        try {
            return NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
                    .addService(new AdbmManagerServiceGrpc.AdbmManagerServiceImplBase() {
                        @Override
                        public void sendAgentResponse(AdbmGrpcResponse request, StreamObserver<Empty> observer) {
                            // Stores the reply by its header id, so a second reply with the same
                            // id replaces one not yet read. Other manager methods keep the base
                            // class's UNIMPLEMENTED reply.
                            RESPONSES.put(request.getHeaders().getId(), request);
                            observer.onNext(Empty.getDefaultInstance());
                            observer.onCompleted();
                        }
                    })
                    .build()
                    .start();
        } catch (IOException e) {
            // A static initializer cannot throw checked exceptions, so a failed start, such as a
            // bind error, is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }
}

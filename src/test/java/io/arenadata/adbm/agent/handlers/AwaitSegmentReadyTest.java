/*
 * Calls awaitSegmentReady for a port with a running instance and for a port nothing listens on. In
 * both cases the result is read from the asynchronously published response that matches the
 * request's headers.
 */
package io.arenadata.adbm.agent.handlers;

import static org.assertj.core.api.Assertions.assertThat;

import ADBM.agent.AwaitSegmentReadyRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.AgentTest;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class AwaitSegmentReadyTest extends AgentTest {

    @Test
    void runningSegmentIsReady() throws Exception {
        AdbmGrpcResponse response = awaitSegmentReady(6002);

        assertThat(response.getSuccess()).isTrue();
        // The response records the pg_isready command run with the quoted host and the port.
        assertThat(response.getCommands(0).getCommand()).contains("pg_isready -h '127.0.0.1' -p 6002");
    }

    @Test
    void portWithoutServerIsNotReadyOnceRetriesRunOut() throws Exception {
        int freePort;
        // Opening and then closing a socket on port 0 gives a port the OS just reported as free,
        // so no server is listening there when the check runs.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        // The start time lets the test check that the failure came only after all retries had run
        // out.
        long start = System.currentTimeMillis();

        AdbmGrpcResponse response = awaitSegmentReady(freePort);

        assertThat(response.getSuccess()).isFalse();
        assertThat(response.getError(0).getMessage()).contains("port: " + freePort + " is not ready yet");
        // five retries, a second apart
        assertThat(System.currentTimeMillis() - start).isGreaterThanOrEqualTo(5000);
    }

    private AdbmGrpcResponse awaitSegmentReady(int port) throws Exception {
        Headers headers = headers(0);
        // The call only starts the check; the result arrives later and is matched by these
        // headers.
        agent.awaitSegmentReady(AwaitSegmentReadyRequest.newBuilder().setHeaders(headers).setHost("127.0.0.1").setPort(port).build());
        return awaitResponse(headers);
    }
}

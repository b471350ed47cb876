/*
 * These tests cover the agent handlers that check segment data directories are free of running
 * servers and create new ones. Most requests go through the agent's gRPC entry with headers(0),
 * and awaitResponse collects the answer. One test builds the handler by hand with a shell executor
 * that reports a different user. Every test works inside its own random base folder under
 * target/test-data, which is deleted after the test.
 */
package io.arenadata.adbm.agent.handlers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ADBM.agent.CheckClusterStoppedRequest;
import ADBM.agent.EmptyRequest;
import ADBM.agent.PrepareSegmentDataDirsRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.AgentTest;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.impl.PrepareClusterSegmentsDataDirsServiceHandler;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.MultiMap;
import io.vertx.core.eventbus.Message;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.FileSystemUtils;

class SegmentDataDirsTest extends AgentTest {
    @Autowired
    private AdbmGrpcResponsePublisher publisher;
    @Autowired
    private CacheMessageService<String, MessageContext<String>> cacheMessageService;
    @Autowired
    private FutureExecutor futureExecutor;

    /**
     * JUnit creates a new instance per test method by default, so each test gets its own random
     * base and cannot see another test's folders.
     */
    private final Path base = Paths.get("target/test-data/data-dirs-" + UUID.randomUUID()).toAbsolutePath();

    @AfterEach
    void removeDirs() throws Exception {
        FileSystemUtils.deleteRecursively(base);
    }

    @Test
    void clusterIsStoppedOnlyWhenNoServerRunsInTheDirs() throws Exception {
        Path stopped = base.resolve("stopped");
        Files.createDirectories(base);
        // The login shell (-l) loads the profile so initdb is found on PATH; the result is a valid
        // data directory with no server running in it.
        assertThat(new ProcessBuilder("bash", "-l", "-c", "initdb -D '" + stopped + "' -A trust --no-sync")
                .inheritIO().start().waitFor()).isZero();
        // Segment 0's data directory belongs to the running cluster, so a server is live in it.
        String runningSegment = agent.getAdbSegmentConfigurations(EmptyRequest.getDefaultInstance())
                .getSegmentConfigurationsList().stream().filter(i -> i.getSegmentId() == 0).findFirst().get().getDataDir();

        assertThat(checkClusterStopped(stopped.toString()).getSuccess()).isTrue();
        // A single running directory in the list is enough to fail the whole request.
        AdbmGrpcResponse running = checkClusterStopped(stopped.toString(), runningSegment);
        assertThat(running.getSuccess()).isFalse();
        assertThat(running.getError(0).getMessage()).contains("Segments on the host have not been stopped");
    }

    @Test
    void gpadminGetsTheNewDirsPrivate() throws Exception {
        Headers headers = headers(0);
        agent.prepareSegmentsDataDirs(prepareRequest(headers, "a", "b"));

        assertThat(awaitResponse(headers).getSuccess()).isTrue();
        for (String dir : new String[] {"a", "b"}) {
            // Both new directories must end up with mode 700, that is, owner-only access.
            assertThat(PosixFilePermissions.toString(Files.getPosixFilePermissions(base.resolve(dir)))).isEqualTo("rwx------");
        }
    }

    @Test
    void dirThatCannotBeCreatedFailsTheRequest() throws Exception {
        // The owner lacks write permission on "locked", so creating "locked/e" fails while "d" can
        // be made.
        Files.createDirectory(Files.createDirectories(base).resolve("locked"), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("r-x------")));
        Headers headers = headers(0);
        agent.prepareSegmentsDataDirs(prepareRequest(headers, "d", "locked/e"));

        AdbmGrpcResponse response = awaitResponse(headers);
        assertThat(response.getSuccess()).isFalse();
        assertThat(response.getError(0).getMessage()).contains("execution result: 1");
        // "d" still exists after the failure, so directories made before the failing one are not
        // rolled back.
        assertThat(base.resolve("d")).isDirectory();
    }

    @Test
    void otherUserGetsNoDirs() throws Exception {
        // Every script run through this executor starts with a shell function named whoami that
        // prints postgres, so any whoami call in the handler's script reports that user instead of
        // the real one.
        BashCommandExecutor asOtherUser = new BashCommandExecutor(futureExecutor) {
            @Override
            public String run(String command) throws Exception {
                return super.run("whoami() { echo postgres; }\n" + command);
            }
        };
        Headers headers = headers(0);
        @SuppressWarnings("unchecked")
        Message<String> message = mock(Message.class);
        when(message.body()).thenReturn(ProtoUtil.protobufToJson(prepareRequest(headers, "c")));
        when(message.headers()).thenReturn(MultiMap.caseInsensitiveMultiMap()
                .add(MessageMetadata.HEADERS.getHeader(), ProtoUtil.protobufToJson(headers)));
        // The handler still publishes its answer through the shared publisher, so awaitResponse
        // can find it by the same headers.
        new PrepareClusterSegmentsDataDirsServiceHandler(publisher, asOtherUser, cacheMessageService).handle(message);

        AdbmGrpcResponse response = awaitResponse(headers);
        assertThat(response.getSuccess()).isFalse();
        assertThat(response.getError(0).getMessage()).contains("execution result: 1");
        assertThat(base.resolve("c")).doesNotExist();
    }

    private AdbmGrpcResponse checkClusterStopped(String... dataDirs) throws Exception {
        Headers headers = headers(0);
        agent.checkClusterStopped(CheckClusterStoppedRequest.newBuilder().setHeaders(headers).addAllDataDir(List.of(dataDirs)).build());
        return awaitResponse(headers);
    }

    /**
     * Relative names are resolved under base, so the agent gets absolute paths that removeDirs
     * will clean up.
     */
    private PrepareSegmentDataDirsRequest prepareRequest(Headers headers, String... dirs) {
        PrepareSegmentDataDirsRequest.Builder request = PrepareSegmentDataDirsRequest.newBuilder().setHeaders(headers);
        for (String dir : dirs) {
            request.addDataDir(base.resolve(dir).toString());
        }
        return request.build();
    }
}

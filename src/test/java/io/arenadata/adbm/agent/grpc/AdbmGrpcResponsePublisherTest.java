/*
 * Tests that the agent's response publisher and manager discovery work together, with the mocked
 * Eureka client hiding or showing the manager. The first test publishes a response for an
 * operation held in the cache. While no manager is known, the publish fails and the cache entry
 * stays; once a manager is discovered, the response arrives and the entry is removed. The second
 * test checks that discovery keeps only the instance that yields a host-and-port target. Discovery
 * changes only when it refreshes, so the tests either poll it with awaitManagers or call update()
 * themselves before they assert.
 */
package io.arenadata.adbm.agent.grpc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.when;

import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.LeaseInfo;
import com.netflix.discovery.shared.Application;

import io.arenadata.adbm.agent.AgentTest;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageRequest;
import io.arenadata.adbm.agent.dto.ManagerServerStub;
import io.arenadata.adbm.agent.dto.OperationResponse;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AdbmGrpcResponsePublisherTest extends AgentTest {
    @Autowired
    private AdbmGrpcResponsePublisher publisher;
    @Autowired
    private CacheMessageService<String, MessageContext<String>> cache;
    @Autowired
    private ManagerDiscoveryService discovery;

    @Test
    void cachedRequestStaysUntilTheManagerConfirms() throws Exception {
        Headers headers = headers(-1);
        // Seeds the cache under the operation id with one request whose id is the headers' id, so
        // the test can see whether a publish clears the entry or keeps it.
        cache.put(headers.getOperationId(), new MessageContext<>(headers.getOperationId(), "startBinaryBackup",
                new ArrayList<>(Collections.singletonList(new MessageRequest<>(headers.getId(), "{}", "{}", Collections.emptySet())))));
        OperationResponse response = new OperationResponse(headers.getOperationId(), AgentOperation.START_BINARY_BACKUP,
                AdbmGrpcResponse.newBuilder().setSuccess(true).setHeaders(headers).build());

        // Without an application, discovery holds no manager; awaitManagers(false) waits until any
        // manager found earlier has dropped out before the publish is tried.
        when(eurekaClient.getApplication(anyString())).thenReturn(null);
        awaitManagers(false);
        // A publish with no manager to send to must complete exceptionally, and the cached context
        // must still be there afterwards so the response can be resent.
        assertThat(publisher.publish(response).toCompletionStage().toCompletableFuture())
                .failsWithin(30, TimeUnit.SECONDS);
        assertThat(cache.get(headers.getOperationId())).isPresent();

        // The same response is published again once the manager on MANAGER's port is discovered.
        when(eurekaClient.getApplication(anyString())).thenReturn(managerApplication(MANAGER.getPort()));
        awaitManagers(true);
        publisher.publish(response).toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
        // awaitResponse reads what the manager received, which proves delivery; the emptied cache
        // then shows that a confirmed publish removes the operation's entry.
        assertThat(awaitResponse(headers).getSuccess()).isTrue();
        assertThat(cache.get(headers.getOperationId())).isEmpty();
    }

    @Test
    void managerWithoutGrpcPortIsSkipped() {
        Application managers = managerApplication(MANAGER.getPort());
        // The second instance has no port set, so it has nothing to build a gRPC target from and
        // must be left out of the result.
        managers.addInstance(InstanceInfo.Builder.newBuilder().setAppName("ADBM MANAGER").setHostName("127.0.0.2")
                .setStatus(InstanceInfo.InstanceStatus.UP).setLeaseInfo(LeaseInfo.Builder.newBuilder().build()).build());
        // Updating once with no application before the real list makes the final state come from
        // this list alone, whatever an earlier test left in discovery.
        when(eurekaClient.getApplication(anyString())).thenReturn(null);
        discovery.update();
        when(eurekaClient.getApplication(anyString())).thenReturn(managers);
        discovery.update();

        assertThat(discovery.getAll()).extracting(ManagerServerStub::getTarget).containsExactly("127.0.0.1:" + MANAGER.getPort());
    }

    private void awaitManagers(boolean present) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart (about 10 s), and stops early once the presence of a
        // manager matches the wanted value.
        for (int i = 0; i < 100 && discovery.get().isPresent() != present; i++) {
            Thread.sleep(100);
        }
        // Checked again after the loop, so a timeout fails here with a clear assertion instead of
        // the test going on in the wrong state.
        assertThat(discovery.get().isPresent()).isEqualTo(present);
    }
}

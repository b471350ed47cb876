/*
 * These tests cover the agent's startup handling of its RocksDB request cache. The cleanup service
 * removes keys stored under another version's prefix. The replay service resends cached requests
 * over the Vert.x event bus with the IS_FROM_CACHE header set. Both tests use the shared database
 * and cache, so each removes the keys it added.
 */
package io.arenadata.adbm.agent.service.cache;

import static org.assertj.core.api.Assertions.assertThat;

import io.arenadata.adbm.agent.AgentTest;
import io.arenadata.adbm.agent.configuration.properties.RocksDbProperties;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageRequest;
import io.arenadata.adbm.agent.handlers.MessageMetadata;
import io.arenadata.adbm.agent.service.cache.impl.CachedRequestReplayService;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.rocksdb.RocksDB;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

class CacheAtStartTest extends AgentTest {
    @Autowired
    private RocksDbCleanupService cleanupService;
    @Autowired
    private CachedRequestReplayService replayService;
    @Autowired
    private CacheMessageService<String, MessageContext<String>> cache;
    @Autowired
    private RocksDB rocksDb;
    @Autowired
    private RocksDbProperties rocksDbProperties;
    @Autowired
    @Qualifier("coreVertx")
    private Vertx vertx;

    @Test
    void cleanupEmptiesOnlyACacheOfAnotherVersion() throws Exception {
        byte[] oldKey = "/versions/0.0.1/operations/old".getBytes();
        rocksDb.put(oldKey, "{}".getBytes());
        // With only the old-version key present, cleanup deletes it.
        cleanupService.cleanup();
        assertThat(rocksDb.get(oldKey)).isNull();

        byte[] currentKey = (rocksDbProperties.getGlobalPrefix() + "/operations/current").getBytes();
        rocksDb.put(oldKey, "{}".getBytes());
        rocksDb.put(currentKey, "{}".getBytes());
        // Once a key under the current global prefix exists, the same cleanup leaves the
        // old-version key in place.
        cleanupService.cleanup();
        assertThat(rocksDb.get(oldKey)).isNotNull();
        rocksDb.delete(oldKey);
        rocksDb.delete(currentKey);
    }

    @Test
    void cachedRequestIsReplayedOnceMarkedAsFromTheCache() throws Exception {
        List<Message<String>> received = new CopyOnWriteArrayList<>();
        // The consumer listens on the same address the cached MessageContext names, so replay
        // delivers straight to it.
        MessageConsumer<String> consumer = vertx.eventBus().consumer("replayTestOperation", received::add);
        cache.put("op-1", new MessageContext<>("op-1", "replayTestOperation",
                new ArrayList<>(Collections.singletonList(new MessageRequest<>("req-1", "{\"a\":1}", "{\"id\":\"req-1\"}", Collections.emptySet())))));

        replayService.replay();
        // Event bus delivery is asynchronous, so the test waits before counting what arrived.
        Thread.sleep(500);

        assertThat(received).hasSize(1);
        assertThat(received.get(0).body()).isEqualTo("{\"a\":1}");
        assertThat(received.get(0).headers().get(MessageMetadata.HEADERS.getHeader())).isEqualTo("{\"id\":\"req-1\"}");
        assertThat(received.get(0).headers().get(MessageMetadata.IS_FROM_CACHE.getHeader())).isEqualTo("true");
        consumer.unregister();
        // Removing the entry keeps later replays from resending this request.
        cache.remove("op-1");
    }
}

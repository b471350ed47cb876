/*
 * A cache of messages by key; removeByRequestId drops one request under a key, not the whole
 * entry.
 */
package io.arenadata.adbm.agent.service.cache;

import java.util.Collection;
import java.util.Optional;

public interface CacheMessageService<K, V> {
    void put(K key, V message);

    Optional<V> get(K key);

    Collection<V> getAll();

    void remove(K key);

    void removeByRequestId(K key, String requestId);
}

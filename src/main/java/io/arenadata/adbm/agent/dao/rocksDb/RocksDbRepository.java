/*
 * Generic key-value contract for saving a value, looking one up by key, listing all values and
 * deleting by key.
 */
package io.arenadata.adbm.agent.dao.rocksDb;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Consumer;

public interface RocksDbRepository<K, V> {
    void save(K key, V value);

    Optional<V> find(K key);

    Collection<V> findAll();

    void delete(K key);

    void deleteByFunction(K key, Consumer<V> consumer);
}

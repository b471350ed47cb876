/*
 * Maps put, get, getAll and remove one-to-one onto a RocksDbRepository, with no logic, locking or
 * conversion of its own. Concrete subclasses fix the key and value types and supply the
 * repository.
 */
package io.arenadata.adbm.agent.service.cache.impl;

import io.arenadata.adbm.agent.dao.rocksDb.RocksDbRepository;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;

import java.util.Collection;
import java.util.Optional;

public abstract class RocksDbCacheMessageService<K, V> implements CacheMessageService<K, V> {

    protected final RocksDbRepository<K, V> rocksDbRepository;

    @Override
    public void put(K key, V message) {
        rocksDbRepository.save(key, message);
    }

    @Override
    public Optional<V> get(K key) {
        return rocksDbRepository.find(key);
    }

    @Override
    public Collection<V> getAll() {
        return rocksDbRepository.findAll();
    }

    @Override
    public void remove(K key) {
        rocksDbRepository.delete(key);
    }

    public RocksDbCacheMessageService(RocksDbRepository<K, V> rocksDbRepository) {
        this.rocksDbRepository = rocksDbRepository;
    }
}

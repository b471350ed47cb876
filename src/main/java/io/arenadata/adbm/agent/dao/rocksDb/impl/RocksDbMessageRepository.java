/*
 * Persists MessageContext objects in RocksDB as Jackson JSON bytes under keys built by getKey.
 * save, find and delete prefix the caller's key, log failures and rethrow them as
 * IllegalStateException, and are synchronized on the repository instance; findAll scans by the
 * global prefix alone and is not synchronized. deleteByFunction deletes nothing itself but hands
 * the found entry to a caller-supplied consumer.
 */
package io.arenadata.adbm.agent.dao.rocksDb.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.arenadata.adbm.agent.configuration.properties.RocksDbProperties;
import io.arenadata.adbm.agent.dao.rocksDb.RocksDbRepository;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class RocksDbMessageRepository implements RocksDbRepository<String, MessageContext<String>> {
    private static final Logger log = LoggerFactory.getLogger(RocksDbMessageRepository.class);
    /**
     * Filled with the configured global prefix and the caller's key; with prefix "agent" and key
     * "42" the stored key is "agent/operations/42".
     */
    private static final String KEY_TEMPLATE = "%s/operations/%s";
    private final RocksDbProperties rocksDbProperties;
    private final RocksDB rocksDB;
    private final ObjectMapper objectMapper;

    @Override
    public synchronized void save(String key, MessageContext<String> value) {
        String keyWithPrefix = getKey(key);

        try {
            // Key bytes come from getBytes() with the platform default charset, so find, delete
            // and findAll must encode and decode the same way.
            this.rocksDB.put(keyWithPrefix.getBytes(), objectMapper.writeValueAsBytes(value));
        } catch (RocksDBException | JsonProcessingException e) {
            log.error("Error saving entry with key {}: " + e.getMessage(), keyWithPrefix, e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized Optional<MessageContext<String>> find(String key) {
        String keyWithPrefix = getKey(key);

        try {
            byte[] bytes = rocksDB.get(keyWithPrefix.getBytes());

            if (bytes != null) {
                // Deserializes to the raw MessageContext class, so no element type is given for
                // the body; ofNullable covers stored JSON that decodes to null.
                MessageContext<String> value = objectMapper.readValue(bytes, MessageContext.class);
                return Optional.ofNullable(value);
            }

            return Optional.empty();
        } catch (RocksDBException | IOException e) {
            log.error("Error retrieving the entry by key {}: " + e.getMessage(), keyWithPrefix, e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Collection<MessageContext<String>> findAll() {
        List<MessageContext<String>> messages = new ArrayList<>();
        // try-with-resources closes the native iterator even if the loop throws.
        try (RocksIterator iterator = rocksDB.newIterator()) {
            // RocksDB orders keys by bytes, so every key starting with the global prefix follows
            // this seek contiguously; the loop stops at the first key that no longer matches, and
            // any key under the prefix is read, not only operations ones.
            iterator.seek(rocksDbProperties.getGlobalPrefix().getBytes());
            while (iterator.isValid()) {
                String key = new String(iterator.key());
                if (!key.startsWith(rocksDbProperties.getGlobalPrefix())) {
                    break;
                }
                try {
                    messages.add(objectMapper.readValue(iterator.value(), MessageContext.class));
                } catch (IOException e) {
                    log.error("Couldn't read message from bytes", e);
                }
                iterator.next();
            }
        }
        return messages;
    }

    @Override
    public synchronized void delete(String key) {
        String keyWithPrefix = getKey(key);

        try {
            rocksDB.delete(keyWithPrefix.getBytes());
        } catch (RocksDBException e) {
            log.error("Error deleting entry by key {}: " + e.getMessage(), keyWithPrefix, e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void deleteByFunction(String key, Consumer<MessageContext<String>> consumer) {
        // The lookup and the consumer both run under this instance's lock, which is reentrant;
        // nothing is removed unless the consumer does it, and a missing key means the consumer is
        // never called.
        this.find(key).ifPresent(consumer);
    }

    private String getKey(String key) {
        return String.format(KEY_TEMPLATE, rocksDbProperties.getGlobalPrefix(), key);
    }

    public RocksDbMessageRepository(RocksDbProperties rocksDbProperties, RocksDB rocksDB, ObjectMapper objectMapper) {
        this.rocksDbProperties = rocksDbProperties;
        this.rocksDB = rocksDB;
        this.objectMapper = objectMapper;
    }
}

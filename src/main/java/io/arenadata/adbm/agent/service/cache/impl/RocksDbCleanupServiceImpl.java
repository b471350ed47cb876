/*
 * Wipes the whole RocksDB store only when it holds no key under the configured global prefix. The
 * first pass looks for such a key and, if it finds one, returns without deleting anything;
 * otherwise the second pass deletes every key.
 */
package io.arenadata.adbm.agent.service.cache.impl;

import io.arenadata.adbm.agent.configuration.properties.RocksDbProperties;
import io.arenadata.adbm.agent.service.cache.RocksDbCleanupService;

import java.nio.charset.StandardCharsets;

import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RocksDbCleanupServiceImpl implements RocksDbCleanupService {
    private final static Logger log = LoggerFactory.getLogger(RocksDbCleanupServiceImpl.class);

    private final RocksDbProperties rocksDbProperties;
    private final RocksDB rocksDB;

    @Override
    public void cleanup() {
        try (RocksIterator iterator = rocksDB.newIterator()) {
            // seek moves to the first key equal to or after the prefix bytes, so under RocksDB's
            // default bytewise ordering any prefixed key is the first one reached.
            iterator.seek(rocksDbProperties.getGlobalPrefix().getBytes(StandardCharsets.UTF_8));
            while (iterator.isValid()) {
                String key = new String(iterator.key());
                // If the first key after the seek lacks the prefix, the loop keeps walking to the
                // end and checks each later key too.
                if (key.startsWith(rocksDbProperties.getGlobalPrefix())) {
                    log.info("Found rocksDb data. Cleanup will be skipped");
                    return;
                }
                iterator.next();
            }
            // This is reached only when no prefixed key was seen. seekToFirst restarts from the
            // smallest key, so every key in the default column family is then deleted one by one.
            iterator.seekToFirst();
            while (iterator.isValid()) {

                rocksDB.delete(iterator.key());
                iterator.next();
            }
            log.info("Cleanup rocksDb data is finished successfully");
        } catch (RocksDBException e) {
            log.error("Failed to cleanup rocksDb", e);
            // The failure is rethrown unchecked, and keys already deleted before it stay deleted.
            throw new RuntimeException(e);
        }
    }

    public RocksDbCleanupServiceImpl(RocksDbProperties rocksDbProperties, RocksDB rocksDB) {
        this.rocksDbProperties = rocksDbProperties;
        this.rocksDB = rocksDB;
    }
}

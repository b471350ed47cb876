/*
 * Called once at startup, before any verticle deploys or cached requests replay.
 */
package io.arenadata.adbm.agent.service.cache;

public interface RocksDbCleanupService {
    void cleanup();
}

/*
 * Immutable holder for the RocksDB path and the version-based global prefix built by the
 * configuration.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Getter;

@Getter
public class RocksDbProperties {
    private final String globalPrefix;
    private final String path;
    public RocksDbProperties(String globalPrefix, String path) {
        this.globalPrefix = globalPrefix;
        this.path = path;
    }
}

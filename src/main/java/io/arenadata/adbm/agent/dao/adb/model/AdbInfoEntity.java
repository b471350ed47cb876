/*
 * Immutable pair of a version string and a numeric start time, set once in the constructor and
 * read through getters.
 */
package io.arenadata.adbm.agent.dao.adb.model;

public class AdbInfoEntity {
    private final String version;
    private final long startTime;

    public String getVersion() {
        return version;
    }

    public long getStartTime() {
        return startTime;
    }

    public AdbInfoEntity(String version, long startTime) {
        this.version = version;
        this.startTime = startTime;
    }
}

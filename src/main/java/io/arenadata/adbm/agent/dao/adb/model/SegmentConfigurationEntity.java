/*
 * Immutable value holding one segment's configuration row: ids, data directory, port, mode,
 * status, roles and host details, all fixed by the constructor.
 */
package io.arenadata.adbm.agent.dao.adb.model;

public class SegmentConfigurationEntity {
    private final int dbId;
    private final String dataDir;
    private final int port;
    private final String mode;
    private final String status;
    private final String role;
    /**
     * Filled from the row's "content" column by AdbClusterDaoImpl, not from a column of this name.
     */
    private final int segmentId;
    private final String preferredRole;
    /**
     * Comes from the "hostname" column, while address comes from "address".
     */
    private final String host;
    private final String address;

    public int getDbId() {
        return dbId;
    }

    public String getDataDir() {
        return dataDir;
    }

    public int getPort() {
        return port;
    }

    public String getMode() {
        return mode;
    }

    public String getStatus() {
        return status;
    }

    public String getRole() {
        return role;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public String getPreferredRole() {
        return preferredRole;
    }

    public String getHost() {
        return host;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Callers pass all ten values by position; mode, status and role are adjacent strings, so
     * swapping two of them still compiles and stores the wrong values.
     */
    public SegmentConfigurationEntity(int dbId, String dataDir, int port, String mode, String status, String role, int segmentId, String preferredRole, String host, String address) {
        this.dbId = dbId;
        this.dataDir = dataDir;
        this.port = port;
        this.mode = mode;
        this.status = status;
        this.role = role;
        this.segmentId = segmentId;
        this.preferredRole = preferredRole;
        this.host = host;
        this.address = address;
    }
}

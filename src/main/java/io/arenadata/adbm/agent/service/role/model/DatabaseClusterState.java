package io.arenadata.adbm.agent.service.role.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The "Database cluster state" values pg_controldata prints.
 */
public enum DatabaseClusterState {
    STARTING_UP("starting up"),
    SHUT_DOWN("shut down"),
    SHUT_DOWN_IN_RECOVERY("shut down in recovery"),
    SHUTTING_DOWN("shutting down"),
    IN_CRASH_RECOVERY("in crash recovery"),
    IN_ARCHIVE_RECOVERY("in archive recovery"),
    IN_PRODUCTION("in production");

    /**
     * A master that runs or was shut down cleanly.
     */
    public static final Collection<DatabaseClusterState> MASTER_STATES =
            Collections.unmodifiableList(Arrays.asList(IN_PRODUCTION, SHUT_DOWN));
    /**
     * A standby replaying WAL, running or shut down.
     */
    public static final Collection<DatabaseClusterState> STANDBY_STATES =
            Collections.unmodifiableList(Arrays.asList(IN_ARCHIVE_RECOVERY, SHUT_DOWN_IN_RECOVERY));

    private final String value;

    DatabaseClusterState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Maps each command type to the pgbackrest subcommand text passed to the command builder.
 * TERMINATE is "stop" and RESUME_BACKUP is "start".
 */
package io.arenadata.adbm.agent.pgbackrest.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Pgbackrest command types
 */
@Getter
@RequiredArgsConstructor
public enum PgBackRestCommandType {
    CREATE_STANZA("stanza-create"),
    CHECK_STANZA("check"),
    START_BACKUP("backup"),
    TERMINATE("stop"),
    RESUME_BACKUP("start"),
    GET_BACKUP_INFO("info"),
    CLEANUP_BACKUP("expire"),
    START_RESTORE("restore"),
    VERIFY_RESTORE_POINT("verify"),
    STANZA_DELETE("stanza-delete");

    private final String command;

    /**
     * Looks up the subcommand case-insensitively in a linear scan, so "STOP" returns TERMINATE. A
     * null or unknown value throws IllegalArgumentException.
     */
    public static PgBackRestCommandType fromValue(String value) {
        for (PgBackRestCommandType type : values()) {
            if (type.getCommand().equalsIgnoreCase(value)) {
                return type;
            }
        }

        throw new IllegalArgumentException("Cannot find corresponding pgbackrest command type for value: " + value);
    }
}

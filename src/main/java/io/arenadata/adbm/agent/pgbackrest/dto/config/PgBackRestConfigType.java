package io.arenadata.adbm.agent.pgbackrest.dto.config;

/**
 * Which tree a pgBackRest config file lives in: a backup config (per timeline and backup config id)
 * or a stream config (per stream id).
 */
public enum PgBackRestConfigType {
    BACKUP,
    STREAM
}

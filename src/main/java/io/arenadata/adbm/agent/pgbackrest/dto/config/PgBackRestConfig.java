package io.arenadata.adbm.agent.pgbackrest.dto.config;

/**
 * The pgBackRest config file a request runs with.
 */
public interface PgBackRestConfig {
    PgBackRestConfigType getType();
}

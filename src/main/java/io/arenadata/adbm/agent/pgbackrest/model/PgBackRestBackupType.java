/*
 * Three backup kinds, each paired with the short word pgBackRest expects, returned by the Lombok
 * getter getType().
 */
package io.arenadata.adbm.agent.pgbackrest.model;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Backup types with pgBackRest's --type value.
 */
@Getter
@RequiredArgsConstructor
public enum PgBackRestBackupType {
    FULL("full"),
    INCREMENTAL("incr"),
    DIFFERENTIAL("diff");

    private final String type;
}

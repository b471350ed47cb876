/*
 * An immutable backup config: Lombok builds a constructor taking timelineId, backupConfigId and
 * repoHash in field order, equality compares all three, and getType always returns BACKUP.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.config;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Backup config
 */
@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public class PgBackRestBackupConfig implements PgBackRestConfig {
    /**
     * Reordering these final fields changes the order of the generated constructor's parameters.
     */
    private final int timelineId;
    private final int backupConfigId;
    private final String repoHash;

    @Override
    public PgBackRestConfigType getType() {
        return PgBackRestConfigType.BACKUP;
    }
}

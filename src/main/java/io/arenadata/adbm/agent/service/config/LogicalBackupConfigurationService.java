package io.arenadata.adbm.agent.service.config;

import java.nio.file.Path;

/**
 * Folders of the logical backup (gpbackup plugin) configuration files.
 */
public interface LogicalBackupConfigurationService {
    Path getArenadataConfigsPath();

    Path getLogicalBackupRepoConfigPath(int repoConfigId);
}

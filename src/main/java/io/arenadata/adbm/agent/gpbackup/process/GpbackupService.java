/*
 * Gives report text and local backup paths for a named backup, and reads or deletes a backup in
 * plugin storage from the plugin config and its file path.
 */
package io.arenadata.adbm.agent.gpbackup.process;

import io.arenadata.adbm.agent.dto.PluginConfig;

/**
 * Backup folders, reports and plugin storage of gpbackup backups.
 */
public interface GpbackupService {
    String getBackupReport(String gpbackupPath, String backupName);

    String getPluginBackupReport(PluginConfig<?> pluginConfig, String pluginConfigPath, String backupName);

    void deletePluginBackup(PluginConfig<?> pluginConfig, String pluginConfigPath, String backupName);

    String getLocalBackupsPath(int segmentId, String dataDir, String repoPath, String backupName);
}

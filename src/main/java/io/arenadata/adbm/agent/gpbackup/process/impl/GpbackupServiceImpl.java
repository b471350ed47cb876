/*
 * Locates gpbackup backup directories and reads or deletes backup reports, either from the local
 * file system or through a storage plugin executable run by BashCommandExecutor. Both layouts put
 * a backup under a folder named by the first eight characters of the backup name, then a folder
 * with the full name. Plugin calls pass the plugin config path and the target as single-quoted
 * shell arguments.
 */
package io.arenadata.adbm.agent.gpbackup.process.impl;

import io.arenadata.adbm.agent.dto.PluginConfig;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class GpbackupServiceImpl implements GpbackupService {
    public static final String GPBACKUP_DIR = "backups";
    private static final String GPBACKUP_PATH_TEMPLATE = "%s/" + GPBACKUP_DIR + "/%s/%s";
    private static final String GPBACKUP_REPORT_PATH_TEMPLATE = "%s/gpbackup_%s_report";
    private static final String PLUGIN_GPBACKUP_REPORT_PATH_TEMPLATE = "backups/%s/%s/gpbackup_%s_report";
    private static final String PLUGIN_GET_REPORT_COMMAND = "%s restore_data %s %s";
    private static final String PLUGIN_DELETE_COMMAND = "%s delete_backup %s %s";
    /**
     * Backup names shorter than eight characters make subSequence throw
     * StringIndexOutOfBoundsException wherever this prefix is taken.
     */
    private static final int BACKUP_DIR_LENGTH = 8;
    private static final String GPBACKUPS_PARENT_DIR_TEMPLATE = "gpseg%d";

    private final BashCommandExecutor bashCommandExecutor;

    @Override
    public String getBackupReport(String gpbackupPath, String backupName) {
        // For gpbackupPath "/data/b" and name "ABCDEFGH01" this reads
        // "/data/b/gpbackup_ABCDEFGH01_report". A missing file fails before reading, and read
        // errors are logged and rethrown unchecked.
        Path gpbackupReportPath = Paths.get(String.format(GPBACKUP_REPORT_PATH_TEMPLATE, gpbackupPath, backupName));
        if (!Files.exists(gpbackupReportPath)) {
            throw new RuntimeException(String.format("Gpbackup report was not found by path %s", gpbackupReportPath));
        }
        try {
            return FileUtils.readFileToString(gpbackupReportPath.toFile(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            String errMsg = String.format("Gpbackup report file reading error by path: %s", gpbackupReportPath);
            log.error(errMsg, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getPluginBackupReport(PluginConfig<?> pluginConfig, String pluginConfigPath, String backupName) {
        // The report path is relative to the plugin's storage. For "ABCDEFGH01" it is
        // "backups/ABCDEFGH/ABCDEFGH01/gpbackup_ABCDEFGH01_report", and the text that run returns
        // for restore_data is taken as the report.
        String reportPath = String.format(
                PLUGIN_GPBACKUP_REPORT_PATH_TEMPLATE,
                backupName.subSequence(0, BACKUP_DIR_LENGTH),
                backupName,
                backupName);
        log.info("Obtaining report from plugin {}: {}", pluginConfig.getExecutablePath(), reportPath);
        try {
            return bashCommandExecutor.run(String.format(PLUGIN_GET_REPORT_COMMAND, pluginConfig.getExecutablePath(), shellQuote(pluginConfigPath), shellQuote(reportPath)));
        } catch (Exception e) {
            throw new RuntimeException("Gpbackup report file read error " + e.getMessage(), e);
        }
    }

    @Override
    public void deletePluginBackup(PluginConfig<?> pluginConfig, String pluginConfigPath, String backupName) {
        String executablePath = pluginConfig.getExecutablePath();
        try {
            // Any exception from run is rethrown unchecked, with the backup name in the message.
            final String result = bashCommandExecutor.run(String.format(PLUGIN_DELETE_COMMAND, executablePath, shellQuote(pluginConfigPath), shellQuote(backupName)));
            log.info("Successfully deleted backup {}: {}", backupName, result);
        } catch (Exception e) {
            throw new RuntimeException("Error deleting backup " + backupName + ": " + e.getMessage(), e);
        }
    }

    @Override
    public String getLocalBackupsPath(int segmentId, String dataDir, String repoPath, String backupName) {
        // Rejects null and empty names here, since subSequence below would otherwise throw on
        // them.
        if (StringUtils.isEmpty(backupName)) {
            throw new IllegalArgumentException("Gpbackup name must not be empty or null");
        }

        Path backupsDirectory = getBackupsDirectory(segmentId, dataDir, repoPath);
        
        // With repoPath "/repo" and segment 2, the path is
        // "/repo/gpseg2/backups/ABCDEFGH/ABCDEFGH01"; without a repo path it sits under dataDir. A
        // relative result is made absolute against the working directory before it is returned.
        Path gpbackupPath = Paths.get(String.format(GPBACKUP_PATH_TEMPLATE,
                backupsDirectory,
                backupName.subSequence(0, BACKUP_DIR_LENGTH),
                backupName));
        if (!Files.exists(gpbackupPath)) {
            throw new IllegalArgumentException(String.format("Gpbackup dir does not exist in path %s", gpbackupPath));
        } else {
            return gpbackupPath.toAbsolutePath().toString();
        }
    }

    private Path getBackupsDirectory(int segmentId, String dataDir, String repoPath) {
        // Without a repo path backups are located directly in the data dir
        if (StringUtils.isEmpty(repoPath)) {
            return Paths.get(dataDir);
        }

        // Otherwise backups are located in {repo-path}/gpseg{segmentId}
        String backupsParentDir = String.format(GPBACKUPS_PARENT_DIR_TEMPLATE, segmentId);
        return Paths.get(repoPath).resolve(backupsParentDir);
    }

    private static String shellQuote(String value) {
        // Wraps the value in single quotes and replaces each inner quote with '\'' (close, escaped
        // quote, reopen), so "it's" becomes 'it'\''s'; null becomes the text 'null'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

}

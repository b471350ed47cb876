/*
 * Resolves the logical-backup configuration directories. The base directory comes from the
 * PATH_ARENADATA_CONFIGS environment variable, read by running a shell echo. Each repository
 * config gets its own subdirectory under logical_backup_conf, created on demand. Every call to
 * getLogicalBackupRepoConfigPath runs the shell command again rather than caching the path.
 */
package io.arenadata.adbm.agent.service.config.impl;

import io.arenadata.adbm.agent.service.config.LogicalBackupConfigurationService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LogicalBackupConfigurationServiceImpl implements LogicalBackupConfigurationService {
    private final static Logger log = LoggerFactory.getLogger(LogicalBackupConfigurationServiceImpl.class);

    private static final String LOGICAL_BACKUP_CONF_DIR = "logical_backup_conf";
    private final BashCommandExecutor bashCommandExecutor;

    @Override
    public Path getArenadataConfigsPath() {
        try {
            // trim drops the newline that echo appends.
            String arenadataConfigsPath = bashCommandExecutor.run("echo $PATH_ARENADATA_CONFIGS").trim();
            log.debug("Arenadata configs path: {}", arenadataConfigsPath);
            return Paths.get(arenadataConfigsPath);
        } catch (Exception e) {
            String errMsg = String.format("Failed to get %s path", "echo $PATH_ARENADATA_CONFIGS");
            log.error(errMsg, e);
            throw new RuntimeException(errMsg, e);
        }
    }

    @Override
    public Path getLogicalBackupRepoConfigPath(int repoConfigId) {
        // For example, with the variable set to /opt/configs and repoConfigId 7, the result is
        // /opt/configs/logical_backup_conf/7.
        Path logicalBackupConfigDir = getArenadataConfigsPath().resolve(LOGICAL_BACKUP_CONF_DIR);
        try {
            if (Files.notExists(logicalBackupConfigDir)) {
                // createDirectories also makes any missing parents. createDirectory for the id
                // folder below requires its parent to exist, and this step ensures it does.
                Files.createDirectories(logicalBackupConfigDir);
            }
            Path repoConfigPath = logicalBackupConfigDir.resolve(String.valueOf(repoConfigId));
            if (Files.notExists(repoConfigPath)) {
                Files.createDirectory(repoConfigPath);
            }
            return repoConfigPath;
        } catch (IOException e) {
            String errMsg = String.format("Failed to create logical backup configuration directory %s", logicalBackupConfigDir);
            log.error(errMsg, e);
            throw new RuntimeException(errMsg, e);
        }
    }

    public LogicalBackupConfigurationServiceImpl(BashCommandExecutor bashCommandExecutor) {
        this.bashCommandExecutor = bashCommandExecutor;
    }
}

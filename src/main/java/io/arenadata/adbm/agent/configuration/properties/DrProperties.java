/*
 * Binds the dr-config settings: a backup files list file and default files to back up.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "dr-config")
public class DrProperties {
    private String backupFilesListFile;
    private DrBackupFilesProperties defaultFilesForBackup;
}

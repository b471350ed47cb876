package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * pgbackrest.config-file is the symbolic link to the active pgBackRest config file.
 */
@Data
@ConfigurationProperties(prefix = "pgbackrest")
public class PgBackRestProperties {
    private String configFile;
}

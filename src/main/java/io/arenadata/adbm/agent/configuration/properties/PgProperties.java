package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Connection to the cluster's master database, bound from pg.* keys.
 */
@Data
@ConfigurationProperties(prefix = "pg")
public class PgProperties {
    private String host;
    private int port;
    private String username;
    private String password;
    private int idleTimeout;
    private int connectionTimeout;
    private int maxPoolSize;
}

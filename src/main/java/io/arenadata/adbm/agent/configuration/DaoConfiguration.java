/*
 * Builds the reactive PostgreSQL connection pool from bound PgProperties; host, port, credentials,
 * timeouts and pool size come from properties, but the database name is fixed.
 */
package io.arenadata.adbm.agent.configuration;

import io.arenadata.adbm.agent.configuration.properties.PgProperties;
import io.vertx.core.Vertx;
import io.vertx.pgclient.PgConnectOptions;
import io.vertx.pgclient.PgPool;
import io.vertx.sqlclient.PoolOptions;

import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DaoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(DaoConfiguration.class);
    /**
     * Database that every pooled connection opens; no property overrides it.
     */
    private static final String DEFAULT_SYSTEM_DB = "postgres";

    @Bean("pgJdbcPool")
    public PgPool pgJdbcPool(Vertx vertx, PgProperties dsProperties) {
        // Vert.x reads idle timeout in its idle-timeout unit, seconds by default, and connect
        // timeout in milliseconds.
        val connectOptions = new PgConnectOptions()
                .setPort(dsProperties.getPort())
                .setHost(dsProperties.getHost())
                .setDatabase(DEFAULT_SYSTEM_DB)
                .setUser(dsProperties.getUsername())
                .setPassword(dsProperties.getPassword())
                .setIdleTimeout(dsProperties.getIdleTimeout())
                .setConnectTimeout(dsProperties.getConnectionTimeout());
        // Caps open connections; extra queries wait in the pool for a free connection.
        val poolOptions = new PoolOptions().setMaxSize(dsProperties.getMaxPoolSize());
        // Uses the unqualified Vert.x bean, unlike the gRPC server and the future executor, which
        // take coreVertx.
        return PgPool.pool(vertx, connectOptions, poolOptions);
    }
}

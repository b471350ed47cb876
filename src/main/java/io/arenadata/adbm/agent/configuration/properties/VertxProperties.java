/*
 * Holds Vert.x-wide settings bound from server.vertx.config: the event-loop and worker pool sizes,
 * plus a worker execution limit stored as an amount and a separate TimeUnit.
 */
package io.arenadata.adbm.agent.configuration.properties;

import java.util.concurrent.TimeUnit;

import javax.validation.constraints.Min;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component("vertxProperties")
@Validated
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@ConfigurationProperties(prefix = "server.vertx.config")
public class VertxProperties {
    /**
     * Has no default, so it stays null unless pool settings are configured.
     */
    VertxPoolProperties pools;
    /**
     * Read together with the unit below, so the default is 90 seconds, unlike the millisecond
     * values in VerticleProperties.
     */
    long maxWorkerExecuteTime = 90L;
    TimeUnit maxWorkerExecuteTimeUnit = TimeUnit.SECONDS;

    @Data
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @AllArgsConstructor
    @NoArgsConstructor
    public static class VertxPoolProperties {
        @Min(1)
        int eventLoopPoolSize = 8;
        @Min(1)
        int workerPoolSize = 20;
    }
}

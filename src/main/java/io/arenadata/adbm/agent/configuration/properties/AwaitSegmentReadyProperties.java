/*
 * Binds delay, retry count and timeout for the await-segment-ready breaker; units are not fixed
 * here, and missing values stay 0.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component("awaitSegmentReadyProperties")
@ConfigurationProperties(prefix = "server.vertx.circuitbreakers.await-segment-ready")
public class AwaitSegmentReadyProperties {
    private long delay;
    private int maxRetries;
    private long timeout;
}

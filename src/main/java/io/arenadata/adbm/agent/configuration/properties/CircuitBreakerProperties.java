/*
 * Binds circuit-breaker settings into a nested Properties holder; only the grpc group exists.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component("circuitBreakerProperties")
@ConfigurationProperties(prefix = "server.vertx.circuitbreakers")
public class CircuitBreakerProperties {
    /**
     * Created eagerly, so getGrpc() is non-null even without grpc keys; its fields then default to
     * 0 and false.
     */
    private Properties grpc = new Properties();

    @Data
    public static class Properties {
        private long timeout;
        private boolean fallbackOnFailure;
        private long resetTimeout;
        private int retryPolicy;
    }
}

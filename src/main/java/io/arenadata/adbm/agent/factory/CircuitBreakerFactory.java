/*
 * Builds Vert.x circuit breakers on the shared Vertx instance, taking the retry count, timeout and
 * retry delay from AwaitSegmentReadyProperties.
 */
package io.arenadata.adbm.agent.factory;

import io.arenadata.adbm.agent.configuration.properties.AwaitSegmentReadyProperties;
import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.circuitbreaker.RetryPolicy;
import io.vertx.core.Vertx;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CircuitBreakerFactory {
    private final Vertx vertx;
    private final AwaitSegmentReadyProperties awaitSegmentReadyProperties;

    /**
     * Each call creates a new breaker under the given name, and between retries it waits the same
     * configured delay every time instead of backing off.
     */
    public CircuitBreaker createCircuitBreaker(String name) {
        return CircuitBreaker.create(name, vertx, new CircuitBreakerOptions()
                .setMaxRetries(awaitSegmentReadyProperties.getMaxRetries())
                .setTimeout(awaitSegmentReadyProperties.getTimeout()))
                .retryPolicy(RetryPolicy.constantDelay(awaitSegmentReadyProperties.getDelay()));
    }
}

/*
 * Holds per-verticle settings bound from server.vertx.verticle, with one group each for the gRPC
 * verticle, the main action service and the additional action service; each group gives an
 * instance count, a worker pool size and a maximum worker execution time in milliseconds.
 */
package io.arenadata.adbm.agent.configuration.properties;

import javax.validation.constraints.Min;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.FieldDefaults;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component("verticleProperties")
@Validated
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@ConfigurationProperties(prefix = "server.vertx.verticle")
public class VerticleProperties {
    GrpcVerticleProperties grpc = new GrpcVerticleProperties(1, 20, 60000);
    MainActionServiceVerticleProperties mainActionService = new MainActionServiceVerticleProperties(1, 20, 60000);
    AdditionalActionServiceVerticleProperties additionalActionService = new AdditionalActionServiceVerticleProperties(1, 5, 120000);

    @Data
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @AllArgsConstructor
    public static class GrpcVerticleProperties {
        @Min(1)
        int instances;
        @Min(1)
        int workerPoolSize;
        @Min(60000)
        int maxWorkerExecuteTimeMs;
    }

    @Data
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @AllArgsConstructor
    public static class MainActionServiceVerticleProperties {
        @Min(1)
        int instances;
        @Min(1)
        int workerPoolSize;
        @Min(60000)
        int maxWorkerExecuteTimeMs;
    }

    @Data
    @FieldDefaults(level = AccessLevel.PRIVATE)
    @AllArgsConstructor
    public static class AdditionalActionServiceVerticleProperties {
        @Min(1)
        int instances;
        @Min(1)
        int workerPoolSize;
        @Min(120000)
        int maxWorkerExecuteTimeMs;
    }
}

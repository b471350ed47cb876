package io.arenadata.adbm.agent.configuration;

import io.arenadata.adbm.agent.configuration.properties.CircuitBreakerProperties;
import io.arenadata.adbm.agent.configuration.properties.VertxProperties;
import io.arenadata.adbm.agent.factory.verticle.VerticleFactory;
import io.arenadata.adbm.agent.factory.verticle.impl.AdditionalActionServiceVerticleFactory;
import io.arenadata.adbm.agent.factory.verticle.impl.GrpcVerticleFactory;
import io.arenadata.adbm.agent.factory.verticle.impl.MainActionServiceVerticleFactory;
import io.arenadata.adbm.agent.service.cache.RocksDbCleanupService;
import io.arenadata.adbm.agent.service.cache.impl.CachedRequestReplayService;
import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;

import java.util.Optional;

import lombok.val;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VertxConfiguration {

    /**
     * Not closed at shutdown: that would interrupt the workers waiting for backup processes, which
     * then remove the processes' output files, and the next start could not find them again.
     */
    @Bean(value = "coreVertx", destroyMethod = "")
    public Vertx coreVertx(VertxProperties vertxProperties) {
        val options = new VertxOptions()
                .setMaxWorkerExecuteTime(vertxProperties.getMaxWorkerExecuteTime())
                .setMaxWorkerExecuteTimeUnit(vertxProperties.getMaxWorkerExecuteTimeUnit());
        Optional.ofNullable(vertxProperties.getPools()).ifPresent(pools -> options
                .setEventLoopPoolSize(pools.getEventLoopPoolSize())
                .setWorkerPoolSize(pools.getWorkerPoolSize()));
        return Vertx.vertx(options);
    }

    /**
     * The breaker the responses to the manager are sent through; retry-policy is its number of
     * retries.
     */
    @Bean
    public CircuitBreaker grpcCircuitBreaker(@Qualifier("coreVertx") Vertx vertx,
                                             CircuitBreakerProperties circuitBreakerProperties) {
        val grpc = circuitBreakerProperties.getGrpc();
        return CircuitBreaker.create("grpc", vertx, new CircuitBreakerOptions()
                .setTimeout(grpc.getTimeout())
                .setFallbackOnFailure(grpc.isFallbackOnFailure())
                .setResetTimeout(grpc.getResetTimeout())
                .setMaxRetries(grpc.getRetryPolicy()));
    }

    /**
     * Drops a cache written by another build version, deploys the handler verticles, sends them the
     * requests cached before a restart, then starts the gRPC server, so new requests are served
     * only once every handler listens.
     */
    @Bean
    public ApplicationRunner verticleDeployer(@Qualifier("coreVertx") Vertx vertx,
                                              RocksDbCleanupService rocksDbCleanupService,
                                              CachedRequestReplayService cachedRequestReplayService,
                                              MainActionServiceVerticleFactory mainActionServiceVerticleFactory,
                                              AdditionalActionServiceVerticleFactory additionalActionServiceVerticleFactory,
                                              GrpcVerticleFactory grpcVerticleFactory) {
        return args -> {
            rocksDbCleanupService.cleanup();
            deploy(vertx, mainActionServiceVerticleFactory)
                    .compose(id -> deploy(vertx, additionalActionServiceVerticleFactory))
                    .onSuccess(id -> cachedRequestReplayService.replay())
                    .compose(id -> deploy(vertx, grpcVerticleFactory))
                    .toCompletionStage().toCompletableFuture().get();
        };
    }

    private static Future<String> deploy(Vertx vertx, VerticleFactory factory) {
        return vertx.deployVerticle(factory::create, factory.options());
    }
}

/*
 * Wraps the injected gRPC server in a verticle. It also gives deployment options for a worker pool
 * named for gRPC, with execute time, pool size and instance count read from the grpc verticle
 * properties.
 */
package io.arenadata.adbm.agent.factory.verticle.impl;

import io.arenadata.adbm.agent.configuration.properties.VerticleProperties;
import io.arenadata.adbm.agent.factory.verticle.VerticleFactory;
import io.arenadata.adbm.agent.verticle.GrpcVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Verticle;
import io.vertx.grpc.VertxServer;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class GrpcVerticleFactory implements VerticleFactory {
    private final VertxServer vertxServer;
    private final VerticleProperties verticleProperties;

    @Override
    public Verticle create() {
        // Every verticle created here wraps the same injected server instance.
        return new GrpcVerticle(vertxServer);
    }

    @Override
    public DeploymentOptions options() {
        return new DeploymentOptions()
            .setWorkerPoolName("grpc-worker-thread")
            .setMaxWorkerExecuteTime(verticleProperties.getGrpc().getMaxWorkerExecuteTimeMs())
            .setMaxWorkerExecuteTimeUnit(TimeUnit.MILLISECONDS)
            .setWorkerPoolSize(verticleProperties.getGrpc().getWorkerPoolSize())
            .setInstances(verticleProperties.getGrpc().getInstances());
    }
}

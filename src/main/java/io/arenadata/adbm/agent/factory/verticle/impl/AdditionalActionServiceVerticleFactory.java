/*
 * Builds service verticles that hold only the handlers whose operation is in the additional
 * operations set. It also supplies deployment options for a separate named worker pool, sized from
 * the additional action service properties. The handler set is filtered once in the constructor,
 * and every verticle that create returns shares it.
 */
package io.arenadata.adbm.agent.factory.verticle.impl;

import io.arenadata.adbm.agent.configuration.properties.VerticleProperties;
import io.arenadata.adbm.agent.factory.verticle.VerticleFactory;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.verticle.ServiceVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Verticle;
import io.vertx.core.Vertx;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AdditionalActionServiceVerticleFactory implements VerticleFactory {
    private final Vertx vertx;
    private final VerticleProperties verticleProperties;
    private final Collection<ServiceHandler<String>> handlers;

    public AdditionalActionServiceVerticleFactory(@Qualifier("coreVertx") Vertx vertx,
                                                  VerticleProperties verticleProperties,
                                                  Collection<ServiceHandler<String>> handlers) {
        this.vertx = vertx;
        this.verticleProperties = verticleProperties;
        // Collecting to a set drops equal handlers. If no handler's operation matches, the
        // verticle gets an empty set.
        this.handlers = handlers.stream()
                .filter(h -> AgentOperation.ADDITIONAL_OPERATIONS.contains(h.getOperation()))
                .collect(Collectors.toSet());
    }

    @Override
    public Verticle create() {
        // Each call gives a new verticle, but all of them share the injected Vertx instance and
        // the same filtered handler set.
        return new ServiceVerticle(vertx, handlers);
    }

    @Override
    public DeploymentOptions options() {
        // The pool name keeps these workers in a pool apart from the main action and gRPC pools.
        // The configured execute time is read as milliseconds, as set on the following call.
        return new DeploymentOptions()
            .setWorkerPoolName("additional-action-service-worker-thread")
            .setMaxWorkerExecuteTime(verticleProperties.getAdditionalActionService().getMaxWorkerExecuteTimeMs())
            .setMaxWorkerExecuteTimeUnit(TimeUnit.MILLISECONDS)
            .setWorkerPoolSize(verticleProperties.getAdditionalActionService().getWorkerPoolSize())
            .setInstances(verticleProperties.getAdditionalActionService().getInstances());
    }
}

/*
 * Vert.x verticle that, on start, registers each supplied ServiceHandler through
 * HandlerRegisterUtil and logs its operation at debug level.
 */
package io.arenadata.adbm.agent.verticle;

import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.agent.utils.HandlerRegisterUtil;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceVerticle extends AbstractVerticle {
    private static final Logger log = LoggerFactory.getLogger(ServiceVerticle.class);

    private final Vertx serviceVertx;

    private final Collection<ServiceHandler<String>> handlers;

    public ServiceVerticle(Vertx serviceVertx, Collection<ServiceHandler<String>> handlers) {
        this.serviceVertx = serviceVertx;
        this.handlers = handlers;
    }

    @Override
    public void start() {
        // Uses the Vertx given to the constructor rather than the deploying instance's inherited
        // vertx field, so handlers go to that instance.
        register(serviceVertx);
    }

    public void register(Vertx vertx) {
        // Handlers register in the collection's iteration order, and an exception from one
        // registration stops the remaining ones.
        handlers.forEach(handler -> {
            HandlerRegisterUtil.registerServiceHandler(vertx, handler);
            log.debug("ServiceHandler [{}] registered", handler.getOperation());
        });
    }

}

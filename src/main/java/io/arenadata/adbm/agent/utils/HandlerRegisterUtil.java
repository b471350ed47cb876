/*
 * Subscribes a service handler on the Vert.x event bus at the address named by its operation.
 */
package io.arenadata.adbm.agent.utils;

import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.vertx.core.Vertx;

public class HandlerRegisterUtil {
    public static void registerServiceHandler(Vertx vertx, ServiceHandler<String> handler) {
        vertx.eventBus().consumer(handler.getOperation().getName(), handler);
    }

    private HandlerRegisterUtil() {
    }
}

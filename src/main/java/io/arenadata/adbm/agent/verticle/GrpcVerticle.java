/*
 * Vert.x verticle that starts the gRPC server it was constructed with when it is deployed; an
 * IOException from the server's start propagates out of start.
 */
package io.arenadata.adbm.agent.verticle;

import io.vertx.core.AbstractVerticle;
import io.vertx.grpc.VertxServer;

import java.io.IOException;

public class GrpcVerticle extends AbstractVerticle {
    private final VertxServer vertxServer;

    public void start() throws IOException {
        vertxServer.start();
    }

    public GrpcVerticle(VertxServer vertxServer) {
        this.vertxServer = vertxServer;
    }
}

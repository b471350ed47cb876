/*
 * Pairs a new verticle with the deployment options used to deploy it.
 */
package io.arenadata.adbm.agent.factory.verticle;

import io.vertx.core.DeploymentOptions;
import io.vertx.core.Verticle;

public interface VerticleFactory {
    Verticle create();
    DeploymentOptions options();
}

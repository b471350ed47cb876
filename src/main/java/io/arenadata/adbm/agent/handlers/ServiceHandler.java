/*
 * Event-bus message handler that also reports the AgentOperation it serves.
 */
package io.arenadata.adbm.agent.handlers;

import io.vertx.core.Handler;
import io.vertx.core.eventbus.Message;

public interface ServiceHandler<T> extends Handler<Message<T>> {
    AgentOperation getOperation();
}

package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.CommandRequest;
import ADBM.agent.CommandType;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

/**
 * Runs the commands of a request of its type.
 */
public interface CommandExecutor {
    CommandType getType();

    Future<JsonObject> execute(CommandRequest request);
}

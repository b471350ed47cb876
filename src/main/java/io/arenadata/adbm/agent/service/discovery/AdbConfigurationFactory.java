package io.arenadata.adbm.agent.service.discovery;

import ADBM.agent.CommandType;

import io.vertx.core.Future;

/**
 * Builds a reply about the ADB cluster of this host, read the way the command type names.
 */
public interface AdbConfigurationFactory<T> {
    Future<T> create(CommandType type);
}

/*
 * Four roles an agent can take, with no data attached to them.
 */
package io.arenadata.adbm.common.model.role;

public enum AgentRole {
    DISPATCHER,
    EXECUTOR,
    STANDBY,
    ORPHAN
}

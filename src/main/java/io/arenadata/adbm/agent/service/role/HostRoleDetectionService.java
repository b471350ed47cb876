package io.arenadata.adbm.agent.service.role;

import io.arenadata.adbm.common.model.role.AgentRole;

import java.util.Set;

/**
 * Host Role Detection Service
 */
public interface HostRoleDetectionService {

    /**
     * Return actual agent roles
     *
     * @return set of actual agent roles
     */
    Set<AgentRole> getRoles();

}

/*
 * Works out this host's agent roles from shell output. The MASTER_DATA_DIRECTORY variable decides
 * whether the host is only an executor. When that directory exists, the cluster state printed by
 * pg_controldata chooses between the dispatcher and standby roles.
 */
package io.arenadata.adbm.agent.service.role.impl;

import ADBM.agent.IgnoreExitCodesParam;

import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.service.role.HostRoleDetectionService;
import io.arenadata.adbm.agent.service.role.model.DatabaseClusterState;
import io.arenadata.adbm.common.model.role.AgentRole;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class HostRoleDetectionServiceImpl implements HostRoleDetectionService {

    private static final String DATABASE_CLUSTER_STATE_PROPERTY_NAME = "Database cluster state";
    /**
     * The field name is placed in single quotes so grep takes it, spaces included, as one pattern.
     */
    private static final String GET_DATABASE_CLUSTER_STATE_COMMAND_TEMPLATE = "pg_controldata %s | grep '%s'";

    private final BashCommandExecutor commandExecutor;

    @Override
    public Set<AgentRole> getRoles() {
        try {
            val agentRoles = getAgentRoles();
            log.debug("Determined actual agent roles: {}", agentRoles);
            return agentRoles;
        } catch (Exception e) {
            log.error("Failed to get roles", e);
            throw new RuntimeException(e);
        }
    }

    private Set<AgentRole> getAgentRoles() throws Exception {
        val masterDataDir = getMasterDataDir();
        // An unset variable gives an empty string and EXECUTOR only; a directory that is set but
        // missing on disk gives ORPHAN.
        if (StringUtils.isEmpty(masterDataDir)) {
            return Collections.singleton(AgentRole.EXECUTOR);
        } else if (Files.exists(Paths.get(masterDataDir))) {
            return getMasterOrStandbyRole(masterDataDir);
        } else {
            return Collections.singleton(AgentRole.ORPHAN);
        }
    }

    private String getMasterDataDir() throws Exception {
        // trim removes the newline that echo prints, so the path can be tested for existence.
        return commandExecutor.run("echo $MASTER_DATA_DIRECTORY").trim();
    }

    private Set<AgentRole> getMasterOrStandbyRole(String masterDataDir) throws Exception {
        // Removing the "Database cluster state:" prefix and trimming leaves only the state value,
        // for example "in production", for matching against the known state sets.
        val dbClusterState = commandExecutor.run(Collections.singletonList(
            String.format(GET_DATABASE_CLUSTER_STATE_COMMAND_TEMPLATE, masterDataDir, DATABASE_CLUSTER_STATE_PROPERTY_NAME)),
            -1, IgnoreExitCodesParam.newBuilder().build())
            .replace(DATABASE_CLUSTER_STATE_PROPERTY_NAME + ":", "").trim();
        // Both known state sets include EXECUTOR in the result; an empty or unrecognized state
        // gives ORPHAN.
        if (DatabaseClusterState.MASTER_STATES.stream().map(DatabaseClusterState::getValue).collect(Collectors.toSet()).contains(dbClusterState)) {
            return new HashSet<>(Arrays.asList(AgentRole.DISPATCHER, AgentRole.EXECUTOR));
        } else if (DatabaseClusterState.STANDBY_STATES.stream().map(DatabaseClusterState::getValue).collect(Collectors.toSet()).contains(dbClusterState)) {
            return new HashSet<>(Arrays.asList(AgentRole.STANDBY, AgentRole.EXECUTOR));
        } else {
            return Collections.singleton(AgentRole.ORPHAN);
        }
    }

    public HostRoleDetectionServiceImpl(BashCommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }
}

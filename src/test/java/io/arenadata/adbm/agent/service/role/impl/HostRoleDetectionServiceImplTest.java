/*
 * Role detection runs its real shell commands, with MASTER_DATA_DIRECTORY set at the head of each
 * command. A path that does not exist yields ORPHAN, and an empty value yields EXECUTOR.
 */
package io.arenadata.adbm.agent.service.role.impl;

import static org.assertj.core.api.Assertions.assertThat;

import ADBM.agent.IgnoreExitCodesParam;

import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.common.model.role.AgentRole;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class HostRoleDetectionServiceImplTest {

    @Test
    void missingMasterDataDirMakesAnOrphan() {
        assertThat(rolesWithMasterDataDirectory("/nonexistent/gpseg-1")).containsExactly(AgentRole.ORPHAN);
    }

    @Test
    void hostWithoutMasterDataDirIsAnExecutor() {
        assertThat(rolesWithMasterDataDirectory("")).containsExactly(AgentRole.EXECUTOR);
    }

    /**
     * The roles as the agent's shell sees them when its MASTER_DATA_DIRECTORY is the given one.
     */
    private static Set<AgentRole> rolesWithMasterDataDirectory(String dir) {
        BashCommandExecutor executor = new BashCommandExecutor(null) {
            @Override
            public String run(List<String> commands, int timeoutSec, IgnoreExitCodesParam ignore) throws Exception {
                // The assignment is prepended in the same shell line, so it overrides any value
                // the environment gives before the detection command reads it.
                return super.run(commands.stream().map(c -> "MASTER_DATA_DIRECTORY='" + dir + "'; " + c)
                        .collect(Collectors.toList()), timeoutSec, ignore);
            }
        };
        return new HostRoleDetectionServiceImpl(executor).getRoles();
    }
}

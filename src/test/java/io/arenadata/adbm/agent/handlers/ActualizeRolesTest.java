/*
 * Checks the metadata the agent registers in Eureka: the entries it carries from startup, and that
 * actualizeRoles works out the roles of a running master and writes them back into that metadata.
 */
package io.arenadata.adbm.agent.handlers;

import static org.assertj.core.api.Assertions.assertThat;

import ADBM.agent.EmptyRequest;

import com.netflix.appinfo.ApplicationInfoManager;

import io.arenadata.adbm.agent.AgentTest;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;

class ActualizeRolesTest extends AgentTest {
    @Autowired
    private ApplicationInfoManager applicationInfoManager;
    @Autowired
    private BuildProperties buildProperties;

    @Test
    void agentsEurekaRecordCarriesItsMetadataFromTheStart() {
        Map<String, String> metadata = applicationInfoManager.getInfo().getMetadata();

        assertThat(metadata).containsEntry("type", "adbm-agent")
                .containsEntry("adbClusterName", "adb")
                .containsEntry("version", buildProperties.getVersion())
                .containsEntry("hostName", "localhost")
                .containsKey("status");
        // serverRoles holds the roles joined with ", ", so it is split and compared without regard
        // to order.
        assertThat(metadata.get("serverRoles").split(", ")).containsExactlyInAnyOrder("DISPATCHER", "EXECUTOR");
    }

    @Test
    void runningMasterIsDispatcherAndExecutor() {
        // Overwriting the value with ORPHAN first means the later assertion can pass only if
        // actualizeRoles rewrote the metadata entry.
        applicationInfoManager.getInfo().getMetadata().put("serverRoles", "ORPHAN");

        assertThat(agent.actualizeRoles(EmptyRequest.getDefaultInstance()).getRolesList())
                .containsExactlyInAnyOrder("DISPATCHER", "EXECUTOR");
        // The roles returned and the roles stored in the metadata must agree.
        assertThat(applicationInfoManager.getInfo().getMetadata().get("serverRoles").split(", "))
                .containsExactlyInAnyOrder("DISPATCHER", "EXECUTOR");
    }
}

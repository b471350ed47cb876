/*
 * After construction, writes this agent's descriptive entries into the metadata map of the Eureka
 * instance info held by the qualified ApplicationInfoManager. Instances that discover it can then
 * read its type, status, ADB cluster name, build version, detected host roles and short host name.
 * Each value is read once, at init time, and nothing here refreshes it later.
 */
package io.arenadata.adbm.agent.service.instance;

import com.netflix.appinfo.ApplicationInfoManager;

import io.arenadata.adbm.agent.configuration.properties.AgentProperties;
import io.arenadata.adbm.agent.configuration.properties.EurekaInstanceProperties;
import io.arenadata.adbm.agent.service.role.HostRoleDetectionService;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.arenadata.adbm.common.model.instance.InstanceType;
import io.arenadata.adbm.common.utils.Utils;

import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Component;

@Component
public class InstanceMetadataReporter {
    private final ApplicationInfoManager applicationInfoManager;
    private final AgentProperties agentProperties;
    private final BuildProperties buildProperties;
    private final EurekaInstanceProperties eurekaInstanceProperties;
    private final HostRoleDetectionService hostRoleDetectionService;

    @Autowired
    public InstanceMetadataReporter(
            @Qualifier("eurekaApplicationInfoManager") ApplicationInfoManager applicationInfoManager,
            AgentProperties agentProperties,
            BuildProperties buildProperties,
            EurekaInstanceProperties eurekaInstanceProperties,
            HostRoleDetectionService hostRoleDetectionService) {
        this.applicationInfoManager = applicationInfoManager;
        this.agentProperties = agentProperties;
        this.buildProperties = buildProperties;
        this.eurekaInstanceProperties = eurekaInstanceProperties;
        this.hostRoleDetectionService = hostRoleDetectionService;
    }

    @PostConstruct
    public void init() {
        // Entries are put straight into the map that getMetadata returns, replacing any values
        // already stored under the same keys.
        Map<String, String> map = applicationInfoManager.getInfo().getMetadata();

        // Set type, status, cluster name, version, server roles and host name
        map.put(InstanceMetadataType.TYPE.getValue(), InstanceType.ADBM_AGENT.getValue());
        map.put(InstanceMetadataType.STATUS.getValue(), applicationInfoManager.getInfo().getStatus().name());
        map.put(InstanceMetadataType.ADB_CLUSTER_NAME.getValue(), agentProperties.getClusterName());
        map.put(InstanceMetadataType.VERSION.getValue(), buildProperties.getVersion());
        // Role enum names are joined with ", ", so roles A and B give "A, B"; no roles give an
        // empty string.
        map.put(InstanceMetadataType.SERVER_ROLES.getValue(), hostRoleDetectionService.getRoles()
                .stream().map(Enum::name).collect(Collectors.joining(", ")));
        map.put(InstanceMetadataType.HOST_NAME.getValue(), Utils.getShortName(eurekaInstanceProperties.getHostname()));
    }

}

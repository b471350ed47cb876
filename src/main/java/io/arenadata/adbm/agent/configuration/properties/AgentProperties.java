/*
 * Holds the cluster name bound from agent.* configuration keys through Lombok-generated getters
 * and setters.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "agent")
public class AgentProperties {
    private String clusterName;
}

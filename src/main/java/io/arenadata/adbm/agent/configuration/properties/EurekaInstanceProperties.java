/*
 * Holds the host name bound from eureka.instance.* configuration keys, read and written through
 * Lombok-generated accessors.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "eureka.instance")
public class EurekaInstanceProperties {
    private String hostname;
}

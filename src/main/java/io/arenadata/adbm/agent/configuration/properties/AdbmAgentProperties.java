/*
 * Binds the adbm-agent settings into a mutable bean with Lombok accessors; unset numbers stay 0
 * and the directory stays null.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component("adbmAgentProperties")
@ConfigurationProperties(prefix = "adbm-agent")
public class AdbmAgentProperties {
    private int waitTimeBeforeRecoverSeg;
    private int maxLengthFromConfig;
    private int adbInfoRequestTimeout;
    private String gpPluginDirectory;
}

/*
 * Starts the agent as a Spring Boot application registered as a Eureka client, with no web server,
 * after setting the JVM default time zone to the zone of the shared system clock; properties
 * classes in the configuration package are bound by scanning.
 */
package io.arenadata.adbm.agent;

import io.arenadata.adbm.agent.utils.ProcessUtil;
import io.arenadata.adbm.common.utils.CommonConfiguration;

import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;

@EnableEurekaClient
@SpringBootApplication
@ConfigurationPropertiesScan("io.arenadata.adbm.agent.configuration")
public class AgentApplication {
    private static final Logger log = LoggerFactory.getLogger(AgentApplication.class);

    public static void main(String[] args) {
        try {
            // Done before the context starts, so beans created during startup that use the default
            // zone see the same zone as the shared clock.
            TimeZone.setDefault(TimeZone.getTimeZone(CommonConfiguration.SYSTEM_CLOCK.getZone()));
            // WebApplicationType.NONE stops Spring from starting a servlet or reactive web server.
            new SpringApplicationBuilder(AgentApplication.class)
                    .web(WebApplicationType.NONE)
                    .run(args);
        } catch (Throwable e) {
            // Startup failures, Errors included, are logged here and end the process with status 1.
            log.error("Error in running adbm-agent", e);
            System.exit(ProcessUtil.ERROR_EXIT_CODE);
        }
    }
}

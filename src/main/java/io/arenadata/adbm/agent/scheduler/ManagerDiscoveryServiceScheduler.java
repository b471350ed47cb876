/*
 * Calls ManagerDiscoveryService.update on a fixed delay so the manager addresses stay current;
 * @EnableScheduling on this component turns on Spring's scheduled-task processing.
 */
package io.arenadata.adbm.agent.scheduler;

import io.arenadata.adbm.agent.service.discovery.ManagerDiscoveryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Планировщик обновления адресов менеджеров
 */
@Component
@EnableScheduling
public class ManagerDiscoveryServiceScheduler {

    private final static Logger log = LoggerFactory.getLogger(ManagerDiscoveryServiceScheduler.class);

    private final ManagerDiscoveryService managerDiscoveryService;

    /**
     * A fixed delay counts from the end of one run to the start of the next, so runs never
     * overlap. The delay is server.update-manager-servers-delay in milliseconds, 5000 by default.
     */
    @Scheduled(fixedDelayString = "${server.update-manager-servers-delay:5000}")
    public void scheduleUpdate() {
        try {
            managerDiscoveryService.update();
        } catch (Exception e) {
            // Failures are only logged with their stack trace, and the next run still follows
            // after the delay.
            log.error(e.getMessage(), e);
        }
    }

    public ManagerDiscoveryServiceScheduler(ManagerDiscoveryService managerDiscoveryService) {
        this.managerDiscoveryService = managerDiscoveryService;
    }
}

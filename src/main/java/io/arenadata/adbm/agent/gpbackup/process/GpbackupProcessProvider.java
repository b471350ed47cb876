package io.arenadata.adbm.agent.gpbackup.process;

import io.arenadata.adbm.agent.gpbackup.model.GpbackupProcess;

import java.util.Optional;

/**
 * The gpbackup/gprestore runs the agent is waiting on, by process key.
 */
public interface GpbackupProcessProvider {
    Optional<GpbackupProcess> get(String processKey);

    void add(GpbackupProcess process);

    void remove(GpbackupProcess process);
}

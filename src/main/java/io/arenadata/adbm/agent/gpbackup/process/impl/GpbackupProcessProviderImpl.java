/*
 * Keeps processes in a concurrent map under the key ProcessUtil derives, so threads can add, look
 * up and remove without extra locking. Adding a process whose key is already present replaces the
 * earlier entry.
 */
package io.arenadata.adbm.agent.gpbackup.process.impl;

import io.arenadata.adbm.agent.gpbackup.model.GpbackupProcess;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessProvider;
import io.arenadata.adbm.agent.utils.ProcessUtil;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * In-memory registry keyed like the process files, "<operationId>_<command>".
 */
@Component
public class GpbackupProcessProviderImpl implements GpbackupProcessProvider {
    /**
     * ConcurrentHashMap rejects nulls: get with a null key, or add of a process whose derived key
     * is null, throws NullPointerException.
     */
    private final Map<String, GpbackupProcess> processes = new ConcurrentHashMap<>();

    @Override
    public Optional<GpbackupProcess> get(String processKey) {
        return Optional.ofNullable(processes.get(processKey));
    }

    @Override
    public void add(GpbackupProcess process) {
        processes.put(ProcessUtil.getProcessKey(process), process);
    }

    /**
     * Null is accepted: the executor calls this when the process never started.
     */
    @Override
    public void remove(GpbackupProcess process) {
        if (process != null) {
            processes.remove(ProcessUtil.getProcessKey(process));
        }
    }
}

/*
 * Keeps the tracked pgBackRest runs in a ConcurrentHashMap keyed by ProcessUtil.getProcessKey, so
 * add, get and remove can be called from several threads without extra locking.
 */
package io.arenadata.adbm.agent.pgbackrest.process.impl;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessProvider;
import io.arenadata.adbm.agent.utils.ProcessUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class PgBackRestProcessProviderImpl implements PgBackRestProcessProvider {
    private final Map<String, PgBackRestProcess> processes = new ConcurrentHashMap<>();

    @Override
    public Optional<PgBackRestProcess> get(String key) {
        return Optional.ofNullable(processes.get(key));
    }

    @Override
    public void add(PgBackRestProcess process) {
        // Adding a run whose key is already present replaces the earlier run.
        processes.put(ProcessUtil.getProcessKey(process), process);
    }

    @Override
    public void remove(PgBackRestProcess process) {
        if (process != null) {
            processes.remove(ProcessUtil.getProcessKey(process));
        }
    }

    @Override
    public Collection<PgBackRestProcess> getAll() {
        // Returns a copy, so callers can iterate while runs are added or removed, and later
        // changes do not show in it.
        return new ArrayList<>(processes.values());
    }
}

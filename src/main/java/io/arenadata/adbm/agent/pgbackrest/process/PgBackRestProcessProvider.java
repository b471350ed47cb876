package io.arenadata.adbm.agent.pgbackrest.process;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;

import java.util.Collection;
import java.util.Optional;

/**
 * The pgBackRest runs the agent tracks, by process key (operationId_command[_stanza]).
 */
public interface PgBackRestProcessProvider {
    Optional<PgBackRestProcess> get(String key);

    void add(PgBackRestProcess process);

    /**
     * A null process is ignored.
     */
    void remove(PgBackRestProcess process);

    Collection<PgBackRestProcess> getAll();
}

package io.arenadata.adbm.agent.pgbackrest.process;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;

/**
 * Runs a pgBackRest command line (or waits on a run of the same key) and gives its result.
 */
public interface PgBackRestProcessExecutor {
    PgBackRestProcessResult execute(PgBackRestProcessContext processContext);
}

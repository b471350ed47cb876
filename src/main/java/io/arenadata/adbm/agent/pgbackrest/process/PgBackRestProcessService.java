/*
 * Contract for running pgbackrest commands as OS processes tracked through files on disk. Callers
 * start or recover a process, poll until it finishes, then read its result before removing its
 * files, and can kill it while it runs.
 */
package io.arenadata.adbm.agent.pgbackrest.process;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;

import java.io.IOException;
import java.util.Collection;

public interface PgBackRestProcessService {
    PgBackRestProcess start(PgBackRestProcessContext processContext) throws IOException, InterruptedException;

    Collection<PgBackRestProcess> getAll();

    boolean isProcessFinished(PgBackRestProcess process);

    PgBackRestProcessResult getProcessResult(PgBackRestProcess process);

    void removeProcessesFiles(PgBackRestProcess process);

    String killProcess(PgBackRestProcess process) throws Exception;
}

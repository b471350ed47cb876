/*
 * The other methods act on the GpbackupProcess handles that start returns: they check completion,
 * read results and delete output files for one handle. start can fail with an IOException, and
 * getAll returns a collection of handles.
 */
package io.arenadata.adbm.agent.gpbackup.process;

import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessResult;
import io.arenadata.adbm.agent.gpbackup.model.GpbackupProcess;

import java.io.IOException;
import java.util.Collection;

/**
 * Starts gpbackup/gprestore runs with their output in files and reads their results back.
 */
public interface GpbackupProcessService {
    GpbackupProcess start(GpbackupProcessContext processContext) throws IOException;

    Collection<GpbackupProcess> getAll();

    boolean isProcessFinished(GpbackupProcess process);

    GpbackupProcessResult getProcessResult(GpbackupProcess process);

    void removeProcessFiles(GpbackupProcess process);
}

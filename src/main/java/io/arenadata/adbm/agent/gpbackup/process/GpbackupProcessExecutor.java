package io.arenadata.adbm.agent.gpbackup.process;

import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessResult;

/**
 * Runs a gpbackup/gprestore command line to its end and gives its result.
 */
public interface GpbackupProcessExecutor {
    GpbackupProcessResult execute(GpbackupProcessContext processContext);
}

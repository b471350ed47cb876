/*
 * Finds, creates, reads and deletes the output files of pgbackrest and gpbackup runs, with each
 * lookup and each create split by tool.
 */
package io.arenadata.adbm.agent.pgbackrest.process;

import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessFileInfo;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessFileInfo;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * The files that the output of running pgbackrest and gpbackup processes goes to.
 */
public interface ProcessFileService {
    Collection<PgBackRestProcessFileInfo> findAllPgbackrestProcessFiles();

    Collection<GpbackupProcessFileInfo> findAllGpbackupProcessFiles();

    /**
     * The overload that runs is picked by the type of context passed in.
     */
    PgBackRestProcessFileInfo create(PgBackRestProcessContext processContext);

    GpbackupProcessFileInfo create(GpbackupProcessContext processContext);

    /**
     * Reads the whole output file into one string.
     */
    String getFileData(File file);

    /**
     * Removal goes by file name, not by path.
     */
    void removeFilesByNames(List<String> fileNames);
}

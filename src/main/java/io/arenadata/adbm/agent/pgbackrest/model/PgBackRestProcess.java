package io.arenadata.adbm.agent.pgbackrest.model;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

/**
 * Pgbackrest running process
 */
@Data
public class PgBackRestProcess {
    private final String operationId;
    private final PgBackRestCommandType commandType;
    private final String stanza;
    private final ProcessHandle process;
    private final File outputFile;
    private final File errorFile;
    private boolean isTerminating;
    /**
     * Set by the first call that reads the finished process's files, for other calls waiting on it.
     */
    private PgBackRestProcessResult result;

    public List<String> getFileNames() {
        return Arrays.asList(outputFile.getAbsolutePath(), errorFile.getAbsolutePath());
    }
}

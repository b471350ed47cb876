package io.arenadata.adbm.agent.gpbackup.model;

import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessResult;
import lombok.Data;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@Data
public class GpbackupProcess {
    private final String operationId;
    private final LogicalBackupCommandType commandType;
    private final ProcessHandle process;
    private final File outputFile;
    private final File errorFile;
    /**
     * Set by the first call that reads the finished process's files, for other calls waiting on it.
     */
    private GpbackupProcessResult result;

    public List<String> getFileNames() {
        return Arrays.asList(outputFile.getAbsolutePath(), errorFile.getAbsolutePath());
    }
}

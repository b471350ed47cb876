/*
 * Keeps track of the stdout and stderr files of pgBackRest and gpbackup processes, which sit in
 * separate "pgbackrest" and "gpbackup" subdirectories of a configured root. Both subdirectories
 * are made when the bean is constructed, so every later method can assume they exist. The create
 * methods and the listing methods build each path the same way: getFilePathName joins the
 * operation id, the command name, an optional stanza and a lowercased output type through
 * ProcessUtil.getProcessFileName. Listing reads the directories back, reduces each out/err pair to
 * one base name and splits that name on underscores to rebuild the info objects.
 */
package io.arenadata.adbm.agent.pgbackrest.process.impl;

import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessFileInfo;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessFileInfo;
import io.arenadata.adbm.agent.pgbackrest.model.ProcessOutputFileType;
import io.arenadata.adbm.agent.pgbackrest.process.ProcessFileService;
import io.arenadata.adbm.agent.utils.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ProcessFileServiceImpl implements ProcessFileService {
    private static final Logger log = LoggerFactory.getLogger(ProcessFileServiceImpl.class);
    /**
     * Absolute paths, fixed at construction; every path this class builds is resolved against one
     * of these two.
     */
    private final String pgbackrestProcessFilesDir;
    private final String gpbackupProcessFilesDir;
    private static final String PGBACKREST_PROCESS_FILES_DIR = "pgbackrest";
    private static final String GPBACKUP_PROCESS_FILES_DIR = "gpbackup";

    /**
     * Any IOException here turns into an IllegalStateException, so the bean fails to construct
     * instead of running without its directories.
     */
    public ProcessFileServiceImpl(@Value("${server.storage.process-files}") String processFilesDir) {
        this.pgbackrestProcessFilesDir = createProcessFilesDirIfNeeded(processFilesDir, PGBACKREST_PROCESS_FILES_DIR);
        this.gpbackupProcessFilesDir = createProcessFilesDirIfNeeded(processFilesDir, GPBACKUP_PROCESS_FILES_DIR);
    }

    /**
     * createDirectories also makes missing parent directories of the root, and it does not fail if
     * another thread created the directory after the exists check.
     */
    private String createProcessFilesDirIfNeeded(String processFilesDir, String childDir) {
        try {
            Path filesPath = Paths.get(processFilesDir).resolve(childDir);
            if (!Files.exists(filesPath)) {
                return Files.createDirectories(filesPath).toAbsolutePath().toString();
            }
            return filesPath.toAbsolutePath().toString();
        } catch (IOException e) {
            log.error("Error creating work directory for processes files", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * If any listed name fails to parse, the exception aborts the whole listing and no partial
     * result is returned.
     */
    @Override
    public Collection<PgBackRestProcessFileInfo> findAllPgbackrestProcessFiles() {
        return getFiles(pgbackrestProcessFilesDir).stream()
                .map(this::getPgBackRestProcessFileInfoFromFileName)
                .collect(Collectors.toList());
    }

    @Override
    public Collection<GpbackupProcessFileInfo> findAllGpbackupProcessFiles() {
        return getFiles(gpbackupProcessFilesDir).stream()
                .map(this::getGpbackupProcessFileInfoFromFileName)
                .collect(Collectors.toList());
    }

    /**
     * Everything from the last dot onward is dropped, so "a_b.out" and "a_b.err" both become
     * "a_b", and distinct keeps a single entry for the pair.
     */
    private Collection<String> getFiles(String filesDir) {
        try (final Stream<Path> pathStream = Files.list(Paths.get(filesDir))) {
            return pathStream
                    .map(path -> path.toFile().getName().substring(0, path.toFile().getName().lastIndexOf(".")))
                    .distinct()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            log.error("Error finding process files", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Splits the base name on "_": "op1_backup" gives operationId "op1" and command name "backup",
     * with no stanza.
     */
    private PgBackRestProcessFileInfo getPgBackRestProcessFileInfoFromFileName(String fileName) {
        String[] parts = fileName.split("_");
        // A double underscore produces an empty part and is rejected, but String.split drops
        // trailing empty strings, so "op1_backup_" passes with two parts.
        if (!Arrays.stream(parts).anyMatch(String::isEmpty) && parts.length >= 2) {
            String operationId = parts[0];
            String commandTypeName = parts[1];
            String stanza = null;
            // A stanza is read only when the part count equals ProcessUtil.STANZA_PART_POSITION;
            // any other count of two or more leaves it null.
            if (parts.length == ProcessUtil.STANZA_PART_POSITION) {
                stanza = parts[2];
            }

            // The out and err paths are rebuilt from the parsed parts through getFilePathName, not
            // taken from the listed files.
            return new PgBackRestProcessFileInfo(
                    operationId,
                    PgBackRestCommandType.fromValue(commandTypeName),
                    stanza,
                    new File(getFilePathName(pgbackrestProcessFilesDir, operationId, commandTypeName, stanza, ProcessOutputFileType.OUT)),
                    new File(getFilePathName(pgbackrestProcessFilesDir, operationId, commandTypeName, stanza, ProcessOutputFileType.ERR))
            );
        } else {
            throw new IllegalStateException(String.format("File name %s is incorrect", fileName));
        }
    }

    /**
     * Parts after the second are ignored and the stanza is always null, which matches the names
     * that create(GpbackupProcessContext) builds.
     */
    private GpbackupProcessFileInfo getGpbackupProcessFileInfoFromFileName(String fileName) {
        String[] parts = fileName.split("_");
        if (!Arrays.stream(parts).anyMatch(String::isEmpty) && parts.length>=2) {
            String operationId = parts[0];
            String commandType = parts[1];
            return new GpbackupProcessFileInfo(
                    operationId,
                    LogicalBackupCommandType.fromValue(commandType),
                    new File(getFilePathName(gpbackupProcessFilesDir, operationId, commandType, null, ProcessOutputFileType.OUT)),
                    new File(getFilePathName(gpbackupProcessFilesDir, operationId, commandType, null, ProcessOutputFileType.ERR))
            );
        } else {
            throw new IllegalStateException(String.format("File name %s is incorrect", fileName));
        }
    }

    /**
     * Only File handles are built here and nothing is written to disk; both paths come from the
     * same context values and differ only in the output type.
     */
    @Override
    public PgBackRestProcessFileInfo create(PgBackRestProcessContext processContext) {
        File outputFile = new File(getFilePathName(pgbackrestProcessFilesDir,
                processContext.getOperationId(), processContext.getCommandType().getCommand(),
                processContext.getStanza(), ProcessOutputFileType.OUT));

        File errFile = new File(getFilePathName(pgbackrestProcessFilesDir,
                processContext.getOperationId(), processContext.getCommandType().getCommand(),
                processContext.getStanza(), ProcessOutputFileType.ERR));

        log.trace("Created process files: {}, {}", outputFile.getAbsoluteFile(), errFile.getAbsoluteFile());
        return new PgBackRestProcessFileInfo(processContext.getOperationId(), processContext.getCommandType(),
                processContext.getStanza(),
                outputFile,
                errFile);
    }

    /**
     * The enum name is lowercased before the call, so OUT is passed as "out" and ERR as "err".
     */
    private String getFilePathName(String filesDir, String operationId, String commandType, String stanza, ProcessOutputFileType processOutputFileType) {
        return Paths.get(filesDir)
                .resolve(ProcessUtil.getProcessFileName(operationId, commandType, stanza, processOutputFileType.name().toLowerCase()))
                .toAbsolutePath()
                .toString();
    }

    /**
     * A null stanza is passed, so the file name has only the operation id and command parts that
     * the gpbackup parser expects.
     */
    @Override
    public GpbackupProcessFileInfo create(GpbackupProcessContext processContext) {
        File outputFile = new File(getFilePathName(gpbackupProcessFilesDir,
                processContext.getOperationId(), processContext.getCommandType().getCommand(),
                null, ProcessOutputFileType.OUT));

        File errFile = new File(getFilePathName(gpbackupProcessFilesDir,
                processContext.getOperationId(), processContext.getCommandType().getCommand(),
                null, ProcessOutputFileType.ERR));

        log.trace("Created process files: {}, {}", outputFile.getAbsoluteFile(), errFile.getAbsoluteFile());
        return new GpbackupProcessFileInfo(processContext.getOperationId(), processContext.getCommandType(),
                outputFile,
                errFile);
    }

    /**
     * Every line, including the last, gets the platform line separator, so CRLF input comes back
     * with native separators and an empty file gives "". Bytes that are not valid UTF-8 cause an
     * IOException, which is rethrown as IllegalStateException.
     */
    @Override
    public String getFileData(File file) {
        try {
            StringBuilder sb = new StringBuilder();
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                sb.append(line).append(System.lineSeparator());
            }
            return sb.toString();
        } catch (IOException e) {
            String errMessage = "Error reading file: " + file;
            log.error(errMessage + ": " + e.getMessage(), e);
            throw new IllegalStateException(errMessage, e);
        }
    }

    /**
     * Each name is used as a path as it stands, so a relative name resolves against the working
     * directory and not against the process directories.
     */
    @Override
    public void removeFilesByNames(List<String> fileNames) {
        fileNames.forEach(fileName -> removeFile(Paths.get(fileName)));

    }

    /**
     * A file that does not exist is skipped without error; deletion failures are only logged, so
     * the remaining names are still processed.
     */
    private void removeFile(Path path) {
        try {
            Files.deleteIfExists(path);
            log.trace("File {} is deleted successfully", path);
        } catch (IOException e) {
            log.error("Couldn't delete file: " + path, e);
        }
    }
}

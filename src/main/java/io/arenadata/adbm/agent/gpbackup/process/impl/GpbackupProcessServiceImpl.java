/*
 * Starts backup commands as OS processes, finds them again by command line, and reads their
 * outcome from redirected output and error files. start gets the file pair from
 * ProcessFileService, runs the command under a login bash with stdout and stderr sent to those
 * files, and wraps the OS handle with the operation id and command type. getAll builds the same
 * wrapper for each file set found on disk, matching running processes against a pattern.
 * isProcessFinished checks whether the handle is alive, getProcessResult waits for the exit code
 * marker in the output and parses it, and removeProcessFiles deletes the files.
 */
package io.arenadata.adbm.agent.gpbackup.process.impl;

import io.arenadata.adbm.agent.configuration.AppConfiguration;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessFileInfo;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessResult;
import io.arenadata.adbm.agent.gpbackup.model.GpbackupProcess;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessService;
import io.arenadata.adbm.agent.pgbackrest.process.ProcessFileService;
import io.arenadata.adbm.agent.utils.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Gpbackup process service based on java api
 */
@Slf4j
@Service
public class GpbackupProcessServiceImpl implements GpbackupProcessService {
    /**
     * Logged as the parent pid when a process reports no parent.
     */
    private static final long ROOT_PROCESS_PARENT_PID = -1;
    private final ProcessFileService processFileService;
    /**
     * Seconds that getProcessResult keeps waiting for the exit code marker before it reads the
     * files anyway.
     */
    private final Integer writingProcessOutputMaxTimeSec;

    public GpbackupProcessServiceImpl(ProcessFileService processFileService,
                                      @Value("${gpbackup.writingProcessOutputFileMaxTimeSec}") Integer writingProcessOutputMaxTimeSec) {
        this.processFileService = processFileService;
        this.writingProcessOutputMaxTimeSec = writingProcessOutputMaxTimeSec;
    }

    @Override
    public GpbackupProcess start(final GpbackupProcessContext processContext) throws IOException {
        GpbackupProcessFileInfo processFileInfo = processFileService.create(processContext);
        long pid = startProcess(processContext.getCommand(), processFileInfo.getOutputFile(), processFileInfo.getErrorFile());
        // ProcessHandle.of is empty when no process with that pid exists any more, for example a
        // command that exited at once. The wrapper then gets a null handle, which
        // isProcessFinished treats as finished, so the result is read straight from the files.
        return createProcess(processFileInfo, ProcessHandle.of(pid).orElse(null));
    }

    private long startProcess(String command, File outputFile, File errFile) throws IOException {
        // bash -l -c loads the login profile before it runs the whole command string. stderr stays
        // separate, so a non-empty error file can end the wait in getProcessResult, and
        // Redirect.to truncates any existing file content.
        Process process = new ProcessBuilder()
                .redirectErrorStream(false)
                .command("/bin/bash", "-l", "-c", command)
                .redirectOutput(ProcessBuilder.Redirect.to(outputFile))
                .redirectError(ProcessBuilder.Redirect.to(errFile))
                .start();
        long pid = process.pid();
        log.debug("Found pid process: {} for command: {}", pid, command);
        return pid;
    }

    @Override
    public Collection<GpbackupProcess> getAll() {
        return processFileService.findAllGpbackupProcessFiles()
                .stream()
                .map(this::getProcess)
                .collect(Collectors.toList());
    }

    /**
     * Takes the first process anywhere on the host whose full command line matches the pattern for
     * this file set's command type; peek only logs. When nothing matches, for example because the
     * command already ended, the wrapper gets a null handle and counts as finished.
     */
    private GpbackupProcess getProcess(GpbackupProcessFileInfo processFileInfo) {
        String processPattern = getProcessCommandPattern(processFileInfo.getCommandType());
        log.debug("Process pattern for searching: {}", processPattern);
        return ProcessHandle.allProcesses()
                .filter(ph -> ph.info()
                        .commandLine()
                        .map(cl -> cl.matches(processPattern))
                        .orElse(false)
                ).peek(process -> {
                    long parentPid = getParentPid(process);
                    String commandLine = getCommandLine(process);
                    log.debug("Found process with pid: {}, ppid: {}, commandLine: '{}', by pattern: '{}'",
                            process.pid(), parentPid, commandLine, processPattern);
                }).findFirst()
                .map(process -> new GpbackupProcess(processFileInfo.getOperationId(), processFileInfo.getCommandType(), process, processFileInfo.getOutputFile(), processFileInfo.getErrorFile()))
                .orElse(new GpbackupProcess(processFileInfo.getOperationId(), processFileInfo.getCommandType(), null, processFileInfo.getOutputFile(), processFileInfo.getErrorFile()));
    }

    private Long getParentPid(ProcessHandle process) {
        return process.parent().map(ProcessHandle::pid).orElse(ROOT_PROCESS_PARENT_PID);
    }

    private String getCommandLine(ProcessHandle process) {
        return process.info()
                .commandLine()
                .orElse("");
    }

    private GpbackupProcess createProcess(GpbackupProcessFileInfo processFileInfo, ProcessHandle osProcess) {
        return Optional.ofNullable(osProcess)
                .map(process -> new GpbackupProcess(processFileInfo.getOperationId(), processFileInfo.getCommandType(), process, processFileInfo.getOutputFile(), processFileInfo.getErrorFile()))
                .orElse(new GpbackupProcess(processFileInfo.getOperationId(), processFileInfo.getCommandType(), null, processFileInfo.getOutputFile(), processFileInfo.getErrorFile()));
    }

    /**
     * matches() tests the whole line, the shell that runs the command included, so it must contain
     * the command name and the marker with something after it. For "gpbackup" the pattern is
     * ".*gpbackup.+logicalBackupCommandExitCode=.+$".
     */
    private String getProcessCommandPattern(LogicalBackupCommandType commandType) {
        return String.format(".*%s.+logicalBackupCommandExitCode=.+$", commandType.getCommand());
    }

    @Override
    public boolean isProcessFinished(GpbackupProcess process) {
        // A null handle comes from start when the pid was already gone, or from getProcess when no
        // command line matched.
        if (process.getProcess() == null) {
            return true;
        }
        return !process.getProcess().isAlive();
    }

    @SneakyThrows
    @Override
    public GpbackupProcessResult getProcessResult(GpbackupProcess process) {
        Instant startTime = Instant.now(AppConfiguration.SYSTEM_CLOCK);
        // Stops waiting as soon as any of these holds: a line of the output contains the exit code
        // marker, the error file has any bytes, or the timeout has passed. The output file is read
        // in full on every pass. Reaching the timeout does not throw: the files are read as they
        // are, and a missing marker gives ERROR_EXIT_CODE through getExitCode.
        while (!(isOutputCorrect(process)) && process.getErrorFile().length() == 0 && !isWaitingTimeoutExceed(startTime)) {
            Thread.sleep(1);
        }
        String outputResult = processFileService.getFileData(process.getOutputFile());
        String errorResult = processFileService.getFileData(process.getErrorFile());
        int exitCode = getExitCode(outputResult);
        log.trace("Got exit code {} for operation: {}, command: {}; Error result: {}", exitCode, process.getOperationId(), process.getCommandType().getCommand(), errorResult);
        // With a failing exit code and an empty error file, the output text is reused as the error
        // text so the caller still gets a message; a successful result keeps whatever the error
        // file held.
        if (exitCode != ProcessUtil.SUCCESSFUL_EXIT_CODE && StringUtils.isEmpty(errorResult)) {
            errorResult = outputResult;
        }

        return new GpbackupProcessResult(exitCode, outputResult, errorResult);
    }

    @SneakyThrows
    private boolean isOutputCorrect(GpbackupProcess process) {
        if (process.getOutputFile().length() != 0) {
            List<String> lines = Files.readAllLines(process.getOutputFile().toPath());
            // Searches from the last line backwards because the marker is expected near the end; a
            // match on any line counts.
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).contains(ProcessUtil.LOGICAL_BACKUP_EXIT_CODE_PREFIX)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isWaitingTimeoutExceed(Instant startTime) {
        long currentTimeMs = Instant.now(AppConfiguration.SYSTEM_CLOCK).toEpochMilli();
        // For a 30 second timeout started at t ms, waiting ends once the current time is later
        // than t + 30000; an equal time does not count.
        long startTimePlusTimeout = startTime.plusSeconds(writingProcessOutputMaxTimeSec).toEpochMilli();
        boolean isExceed = currentTimeMs > startTimePlusTimeout;
        if (isExceed) {
            log.error("Exceeded waiting gpbackup process output writing timeout");
        }
        return isExceed;
    }

    /**
     * For "done\nlogicalBackupCommandExitCode=3\n" the text between the marker and the last line
     * separator is "3". Empty output, or output without the marker, gives 1. A non-numeric
     * value throws NumberFormatException.
     */
    private int getExitCode(String outputResult) {
        if (StringUtils.isNotEmpty(outputResult)) {
            int exitCodeIndex = outputResult.indexOf(ProcessUtil.LOGICAL_BACKUP_EXIT_CODE_PREFIX);
            if (exitCodeIndex >= 0) {
                // The text from the end of the marker up to the last line separator is parsed, so
                // the marker must sit on the final line followed by a separator. For
                // "code=3\nmore\n" the slice "3\nmore" fails to parse. With no separator after the
                // marker, the end index falls before the start and substring throws. Either
                // exception reaches the catch in execute.
                String exitCode = outputResult.substring(exitCodeIndex + ProcessUtil.LOGICAL_BACKUP_EXIT_CODE_PREFIX.length(), outputResult.lastIndexOf(System.lineSeparator()));
                log.trace("Exit code: {}", exitCode);
                return Integer.parseInt(exitCode);
            } else {
                log.error("Couldn't extract exitCodeIndex from output: {}", outputResult);
            }
        } else {
            log.error("Couldn't extract exitCode from output due to empty output");
            return ProcessUtil.ERROR_EXIT_CODE;
        }
        return ProcessUtil.ERROR_EXIT_CODE;
    }

    @Override
    public void removeProcessFiles(final GpbackupProcess process) {
        if (process != null) {
            // A null process, left when start failed in execute, is skipped.
            processFileService.removeFilesByNames(process.getFileNames());
        }
    }

}

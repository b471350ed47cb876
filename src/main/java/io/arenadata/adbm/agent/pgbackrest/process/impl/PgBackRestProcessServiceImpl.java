/*
 * Starts pgbackrest commands under a login bash shell with stdout and stderr redirected to
 * per-process files, and rebuilds process records from those files by matching running OS
 * processes against a regex built from stanza and command type. The regex excludes worker
 * processes, and the remaining matches are reduced to the root of their process tree, which
 * becomes the tracked handle. Results are read from the output file, whose exit-code marker gives
 * the exit code, after waiting up to a configured number of seconds for that marker or any stderr
 * text. Killing sends SIGKILL to the root through a shell command and forcibly destroys its
 * descendants.
 */
package io.arenadata.adbm.agent.pgbackrest.process.impl;

import io.arenadata.adbm.agent.configuration.AppConfiguration;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessFileInfo;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessService;
import io.arenadata.adbm.agent.pgbackrest.process.ProcessFileService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.utils.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class PgBackRestProcessServiceImpl implements PgBackRestProcessService {
    /**
     * Used as the parent pid when the OS reports no parent; real pids are never negative, so this
     * value never matches a node.
     */
    private static final long ROOT_PROCESS_PARENT_PID = -1L;
    private final ProcessFileService processFileService;
    private final BashCommandExecutor bashCommandExecutor;
    /**
     * Upper bound, in seconds, on how long getProcessResult waits for the output files to be
     * complete.
     */
    private final Integer writingProcessOutputMaxTimeSec;

    public PgBackRestProcessServiceImpl(ProcessFileService processFileService, BashCommandExecutor bashCommandExecutor,
                                        @Value("${pgbackrest.writingProcessOutputFileMaxTimeSec}") Integer writingProcessOutputMaxTimeSec) {
        this.processFileService = processFileService;
        this.bashCommandExecutor = bashCommandExecutor;
        this.writingProcessOutputMaxTimeSec = writingProcessOutputMaxTimeSec;
    }

    @Override
    public PgBackRestProcess start(PgBackRestProcessContext processContext) throws IOException {
        // The files are created first because the new process has its streams redirected into
        // them.
        PgBackRestProcessFileInfo processFileInfo = processFileService.create(processContext);
        long pid = startProcess(processContext.getCommand(), processFileInfo.getOutputFile(), processFileInfo.getErrorFile());
        // ProcessHandle.of is empty if the process no longer exists, and the record then has no
        // handle and is treated as finished.
        return createPgBackRestProcess(processFileInfo, ProcessHandle.of(pid).orElse(null));
    }

    private long startProcess(String command, File outputFile, File errFile) throws IOException {
        // bash -l loads the login profile before the command runs; the two streams go to separate
        // files and are never merged, and only the pid is kept, so output is always read from the
        // files.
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
    public Collection<PgBackRestProcess> getAll() {
        // Each stored file set becomes one process record, with or without a live OS handle.
        return processFileService.findAllPgbackrestProcessFiles().stream()
                .map(this::getPgBackRestProcess)
                .collect(Collectors.toList());
    }

    private PgBackRestProcess getPgBackRestProcess(PgBackRestProcessFileInfo processFileInfo) {
        String processPattern = getProcessCommandPattern(processFileInfo.getStanza(), processFileInfo.getCommandType().getCommand());

        // Scans every process visible to the JVM; processes whose command line the OS does not
        // report are skipped.
        Set<ProcessHandle> osProcesses = ProcessHandle.allProcesses()
                .filter(ph -> ph.info().commandLine().map(cl -> cl.matches(processPattern))
                        .orElse(false))
                .peek(process -> {
                    long parentPid = getParentPid(process);
                    String commandLine = getCommandLine(process);
                    log.debug("Found process with pid: {}, ppid: {}, commandLine: '{}', by pattern: '{}'",
                            process.pid(), parentPid, commandLine, processPattern);
                })
                .collect(Collectors.toSet());

        // When nothing matches, getRootProcess returns null, so the record is finished at once and
        // its result comes only from the files.
        return createPgBackRestProcess(processFileInfo, getRootProcess(osProcesses));
    }

    private Long getParentPid(ProcessHandle process) {
        return process.parent()
                .map(ProcessHandle::pid)
                .orElse(ROOT_PROCESS_PARENT_PID);
    }

    private String getCommandLine(ProcessHandle process) {
        return process.info().commandLine().orElse("");
    }

    /**
     * Builds the record with osProcess as its handle, which is null when no OS process was found.
     */
    private PgBackRestProcess createPgBackRestProcess(PgBackRestProcessFileInfo processFileInfo, ProcessHandle osProcess) {
        return Optional.ofNullable(osProcess)
                .map(process -> new PgBackRestProcess(processFileInfo.getOperationId(), processFileInfo.getCommandType(), processFileInfo.getStanza(), process, processFileInfo.getOutputFile(), processFileInfo.getErrorFile()))
                .orElse(new PgBackRestProcess(processFileInfo.getOperationId(), processFileInfo.getCommandType(), processFileInfo.getStanza(), null, processFileInfo.getOutputFile(), processFileInfo.getErrorFile()));
    }

    // The root process is the one whose parent is not among the matched processes
    private ProcessHandle getRootProcess(Set<ProcessHandle> osProcesses) {
        if (osProcesses.isEmpty()) {
            return null;
        }

        List<Node> nodes = osProcesses.stream()
                .map(process -> new Node(process.pid(), getParentPid(process)))
                .collect(Collectors.toList());

        Map<Long, Node> nodesByPid = new HashMap<>();
        for (Node current : nodes) {
            nodesByPid.put(current.getPid(), current);
        }
        // Links each node to its parent only when the parent was matched too; the root search
        // below looks only at whether a node's ppid is among the matched pids.
        for (Node current : nodes) {
            long parentId = current.getPpid();
            if (nodesByPid.containsKey(parentId)) {
                Node parent = nodesByPid.get(parentId);
                if (parent != null) {
                    parent.getChildren().add(current);
                    nodesByPid.put(parentId, parent);
                    nodesByPid.put(current.getPid(), current);
                }
            }
        }

        // Example: matches bash (pid 100, ppid 1) and pgbackrest (pid 101, ppid 100); pid 1 is not
        // matched, so 100 is the root. With several unrelated roots, the one picked depends on
        // HashMap iteration order.
        Node root = null;
        for (Node node : nodesByPid.values()) {
            if (!nodesByPid.containsKey(node.getPpid())) {
                root = node;
                break;
            }
        }

        // Maps the root node back to its ProcessHandle, throwing IllegalStateException when no
        // root node was found.
        return Optional.ofNullable(root)
                .flatMap(rootNode -> osProcesses.stream()
                        .filter(process -> process.pid() == rootNode.getPid())
                        .findAny())
                .orElseThrow(() -> new IllegalStateException("Couldn't determine root pgbackrest process"));
    }

    // The negative lookahead skips pgbackrest worker processes started with --process=N
    private String getProcessCommandPattern(String stanza, String commandTypeName) {
        String processPattern;
        if (stanza != null) {
            // For stanza "main" and command "backup" this needs "--stanza=main" (quoted or not, as
            // the executors pass it), whitespace, then "backup" and the exit-code marker later on
            // the line. Both values go into the regex unescaped.
            processPattern = String.format("^(?!.*pgbackrest\\s.*(--process=\\d+)).*--stanza='?%s'?\\s.*%s.+pgBackRestCommandExitCode=.+$", stanza, commandTypeName);
        } else {
            // Without a stanza only the command name and the exit-code marker must appear, so a
            // process of that type for any stanza can match.
            processPattern = String.format("^(?!.*pgbackrest\\s.*(--process=\\d+)).*%s.+pgBackRestCommandExitCode=.+$", commandTypeName);
        }
        log.debug("Process pattern for searching: {}", processPattern);
        return processPattern;
    }

    @Override
    public boolean isProcessFinished(PgBackRestProcess pgBackRestProcess) {
        // A record without an OS handle counts as finished, so callers stop waiting and read
        // whatever the files hold.
        if (pgBackRestProcess.getProcess() == null) {
            return true;
        }
        return !pgBackRestProcess.getProcess().isAlive();
    }

    @SneakyThrows
    @Override
    public PgBackRestProcessResult getProcessResult(PgBackRestProcess process) {
        // Start of the wait window checked by isWaitingTimeoutExceed; both loops below poll every
        // millisecond until their condition or the window ends.
        Instant startTime = Instant.now(AppConfiguration.SYSTEM_CLOCK);
        // For a process being killed, waits until the terminating flag clears or the window ends,
        // then reports the error exit code with the stdout text whatever pgbackrest wrote.
        if (process.isTerminating()) {
            while (process.isTerminating() && !isWaitingTimeoutExceed(startTime)) {
                Thread.sleep(1);
            }
            return new PgBackRestProcessResult(ProcessUtil.ERROR_EXIT_CODE, processFileService.getFileData(process.getOutputFile()), "Pgbackrest process is terminated");
        } else {
            // Waits until the exit-code marker appears in stdout, any stderr text appears, or the
            // window ends; whichever comes first ends the wait, and the files are read as they are
            // then.
            while ((!isOutputCorrect(process)) && (process.getErrorFile().length() == 0) && !isWaitingTimeoutExceed(startTime)) {
                Thread.sleep(1);
            }
            String outputResult = processFileService.getFileData(process.getOutputFile());
            String errorResult = processFileService.getFileData(process.getErrorFile());
            // Gives the error exit code when the marker is missing, for example after a timeout or
            // when only stderr was written.
            int exitCode = getExitCode(outputResult);
            log.trace("Got exit code for operation: {}, command: {}, stanza: {}, = {}; Error result: {}",
                    process.getOperationId(), process.getCommandType().getCommand(), process.getStanza(), exitCode, errorResult);

            return new PgBackRestProcessResult(exitCode, outputResult, errorResult);
        }
    }

    @SneakyThrows
    private boolean isOutputCorrect(PgBackRestProcess process) {
        if (process.getOutputFile().length() != 0) {
            List<String> lines = Files.readAllLines(process.getOutputFile().toPath());
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).contains(ProcessUtil.PGBACKREST_EXIT_CODE_PREFIX)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: a start at epoch millis 1000 with a 60 second limit counts as exceeded once the
     * current millis pass 61000.
     */
    private boolean isWaitingTimeoutExceed(Instant startTime) {
        long currentTimeMs = Instant.now(AppConfiguration.SYSTEM_CLOCK).toEpochMilli();
        long startTimePlusTimeout = startTime.plusSeconds(writingProcessOutputMaxTimeSec).toEpochMilli();

        boolean isExceed = currentTimeMs > startTimePlusTimeout;
        if (isExceed) {
            log.error("Exceeded waiting pgbackrest process output writing timeout");
        }

        return isExceed;
    }

    /**
     * Takes the text after the first marker up to the last line separator of the whole output; for
     * output ending in the marker, 0 and a line separator, that text is "0", giving 0. Text that
     * is not an integer makes parseInt throw NumberFormatException, which reaches the caller.
     */
    private int getExitCode(String outputResult) {
        if (StringUtils.isNotEmpty(outputResult)) {
            int exitCodeIndex = outputResult.indexOf(ProcessUtil.PGBACKREST_EXIT_CODE_PREFIX);
            if (exitCodeIndex >= 0) {
                String exitCode = outputResult.substring(exitCodeIndex + ProcessUtil.PGBACKREST_EXIT_CODE_PREFIX.length(), outputResult.lastIndexOf(System.lineSeparator()));
                log.trace("PgBackRest exit code: {}", exitCode);

                return Integer.parseInt(exitCode);
            } else {
                log.error("Couldn't extract exitCodeIndex from output: {}", outputResult);
                return ProcessUtil.ERROR_EXIT_CODE;
            }
        }

        log.error("Couldn't extract exitCode from output due to empty output");
        return ProcessUtil.ERROR_EXIT_CODE;
    }

    @Override
    public void removeProcessesFiles(PgBackRestProcess process) {
        // Does nothing for null, which execute passes when the lookup or start failed.
        if (process != null) {
            processFileService.removeFilesByNames(process.getFileNames());
        }
    }

    @Override
    public String killProcess(PgBackRestProcess process) throws Exception {
        if (process.getProcess() != null) {
            long pid = process.getProcess().pid();
            String command = getCommandLine(process.getProcess());
            // Sends SIGKILL to the root pid, then to the processes it started (pgbackrest would
            // run on without its shell). Returns the command run, or null when there is no handle.
            List<ProcessHandle> descendants = process.getProcess().descendants().collect(Collectors.toList());
            String killCommand = String.format("kill -9 %s", pid);
            bashCommandExecutor.run(killCommand);
            descendants.forEach(ProcessHandle::destroyForcibly);
            log.debug("Process killed successfully, pid: {}, command type: {}, command line: '{}'",
                    pid, process.getCommandType().getCommand(), command);
            return killCommand;
        }

        return null;
    }

    @Data
    private static class Node {
        private final long pid;
        private final long ppid;
        private List<Node> children = new ArrayList<>();

        public Node(long pid, long ppid) {
            this.pid = pid;
            this.ppid = ppid;
        }
    }
}

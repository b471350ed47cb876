/*
 * Runs a pgbackrest command to completion and returns its result, reusing a process already
 * registered under the same key instead of starting a second one. At bean creation, processes
 * rebuilt from files on disk by the process service are registered with the provider so that later
 * calls can attach to them. Each execute call looks up or starts the process, busy-waits until the
 * service reports it finished, reads the result once under a lock on the process object, and
 * finally unregisters it and deletes its files. Any failure is turned into an error result rather
 * than thrown.
 */
package io.arenadata.adbm.agent.pgbackrest.process.impl;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessProvider;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessService;
import io.arenadata.adbm.agent.utils.ProcessUtil;

import java.util.Optional;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@Slf4j
public class PgBackRestProcessExecutorImpl implements PgBackRestProcessExecutor {
    private final PgBackRestProcessProvider processProvider;
    private final PgBackRestProcessService processService;

    /**
     * Runs once after construction and registers every process whose files are still on disk, so a
     * repeated request for the same operation waits on that process rather than launching a
     * duplicate.
     */
    @PostConstruct
    public void init() {
        processService.getAll()
                .forEach(process -> {
                    log.info("Found cached process for operation: {}, command type: {}, stanza: {}",
                            process.getOperationId(), process.getCommandType().getCommand(), process.getStanza());
                    processProvider.add(process);
                });
    }

    @Override
    public PgBackRestProcessResult execute(PgBackRestProcessContext processContext) {
        log.debug("Process context: {}", processContext);
        PgBackRestProcess pgBackRestProcess = null;
        try {
            // Processes are stored under this key, so two contexts that map to the same key share
            // one OS process and its result.
            String processKey = ProcessUtil.getProcessKey(processContext);
            Optional<PgBackRestProcess> pgBackRestProcessOpt = processProvider.get(processKey);
            if (pgBackRestProcessOpt.isPresent()) {
                log.debug("Found pgBackRestProcess in cache map by key: {}", processKey);
                pgBackRestProcess = pgBackRestProcessOpt.get();
            } else {
                pgBackRestProcess = processService.start(processContext);
                log.debug("Pgbackrest process is started for command: {}; output file: {}, error file: {}",
                        getProcessCommand(processContext, pgBackRestProcess),
                        pgBackRestProcess.getOutputFile().getName(), pgBackRestProcess.getErrorFile().getName());
                processProvider.add(pgBackRestProcess);
            }

            // Polls every millisecond with no upper bound; a record without an OS handle counts as
            // finished at once.
            while (!processService.isProcessFinished(pgBackRestProcess)) {
                Thread.sleep(1);
            }
            log.info("Pgbackrest process is finished (terminated: {}) for command: {}; output file: {}, error file: {}",
                    pgBackRestProcess.isTerminating(),
                    getProcessCommand(processContext, pgBackRestProcess),
                    pgBackRestProcess.getOutputFile().getName(), pgBackRestProcess.getErrorFile().getName());

            // The first call to get here reads the result and removes the files; a call that waited
            // on the same process gets that result.
            synchronized (pgBackRestProcess) {
                if (pgBackRestProcess.getResult() == null) {
                    pgBackRestProcess.setResult(processService.getProcessResult(pgBackRestProcess));
                }
                return pgBackRestProcess.getResult();
            }
        } catch (Exception e) {
            // Any failure, including an interrupt during the wait or a bad exit-code line, becomes
            // an error result with empty stdout.
            String errorMessage = String.format("Failed to run pgbackrest command: [ %s ]: %s", processContext.getCommand(), e.getMessage());
            log.error(errorMessage, e);
            return new PgBackRestProcessResult(ProcessUtil.ERROR_EXIT_CODE, "", errorMessage);
        } finally {
            // Runs after both success and failure; pgBackRestProcess is still null when the key
            // lookup or the start threw, and removeProcessesFiles does nothing for null.
            processProvider.remove(pgBackRestProcess);
            processService.removeProcessesFiles(pgBackRestProcess);
        }
    }

    /**
     * Prefers the command line the OS reports for the live process, which is empty when the OS
     * gives none, and falls back to the requested command when there is no handle.
     */
    private String getProcessCommand(PgBackRestProcessContext processContext, PgBackRestProcess pgBackRestProcess) {
        return pgBackRestProcess.getProcess() != null
                ? pgBackRestProcess.getProcess().info().commandLine().orElse("")
                : processContext.getCommand();
    }
}

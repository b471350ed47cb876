/*
 * Runs backup commands to completion and returns their exit code, output and error text, with
 * calls that give the same key sharing one process. At startup, init registers in processProvider
 * each process that processService.getAll() rebuilds from files found on disk. execute either
 * reuses a registered process or starts and registers a new one. It then polls until the process
 * ends and reads the result once, under a lock on the process object. Whether it succeeds or
 * fails, it removes the process from the provider and deletes its files.
 */
package io.arenadata.adbm.agent.gpbackup.process.impl;

import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessResult;
import io.arenadata.adbm.agent.gpbackup.model.GpbackupProcess;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessExecutor;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessProvider;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessService;
import io.arenadata.adbm.agent.utils.ProcessUtil;

import java.util.Optional;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * Service for command execution
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GpbackupProcessExecutorImpl implements GpbackupProcessExecutor {
    private final GpbackupProcessProvider processProvider;
    private final GpbackupProcessService processService;

    @PostConstruct
    public void init() {
        processService.getAll().forEach(process -> {
            log.info("Found cached process for operation: {}, command type: {}", process.getOperationId(), process.getCommandType().getCommand());
            processProvider.add(process);
        });
    }

    @Override
    public GpbackupProcessResult execute(GpbackupProcessContext processContext) {
        log.debug("Process context: {}", processContext);
        GpbackupProcess process = null;
        try {
            // Calls whose contexts give the same key share one process, so a second call, or a
            // process loaded by init, is found here and waited on instead of started again.
            String processKey = ProcessUtil.getProcessKey(processContext);
            Optional<GpbackupProcess> gpbackupProcessOptional = processProvider.get(processKey);
            if (gpbackupProcessOptional.isPresent()) {
                log.debug("Found process in cache map by key: {}", processKey);
                process = gpbackupProcessOptional.get();
            } else {
                // If start throws, process stays null, the catch returns an error result, and the
                // finally block receives null.
                process = processService.start(processContext);
                log.debug(" {} process is started for command: {}; output file: {}, error file: {}",
                        processContext.getCommandType().getCommand(), getProcessCommand(processContext, process), process.getOutputFile().getName(), process.getErrorFile().getName());
                processProvider.add(process);
            }
            // Polls every millisecond with no time limit; it ends when the OS handle is no longer
            // alive, or at once when the process has no handle.
            while (!processService.isProcessFinished(process)) {
                Thread.sleep(1L);
            }
            log.info("{} process is finished for command: {}; output file: {}, error file: {}",
                    processContext.getCommandType().getCommand(), getProcessCommand(processContext, process), process.getOutputFile().getName(), process.getErrorFile().getName());
            // The first call to get here reads the result and removes the files; a call that waited
            // on the same process gets that result.
            synchronized (process) {
                if (process.getResult() == null) {
                    process.setResult(processService.getProcessResult(process));
                }
                return process.getResult();
            }
        } catch (Exception e) {
            // Any exception, including an interrupt during the sleep, becomes a result with
            // ERROR_EXIT_CODE, empty output and this message instead of being rethrown.
            String errorMessage = String.format("Failed to run command: [ %s ]: %s", processContext.getCommand(), e.getMessage());
            log.error(errorMessage, e);
            return new GpbackupProcessResult(ProcessUtil.ERROR_EXIT_CODE, "", errorMessage);
        } finally {
            // Runs after both the normal return and the error path, so the provider entry and the
            // files are dropped even when reading the result failed.
            processProvider.remove(process);
            processService.removeProcessFiles(process);
        }
    }

    private String getProcessCommand(GpbackupProcessContext processContext, GpbackupProcess process) {
        // Prefers the command line the OS reports for the handle, which is empty when the OS does
        // not expose it; without a handle it falls back to the command from the context.
        return process.getProcess() != null ? process.getProcess().info().commandLine().orElse("") : processContext.getCommand();
    }

}

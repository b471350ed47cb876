/*
 * Runs a logical backup request end to end. execute casts the request to the subclass's request
 * type, lets the subclass validate it and build a process context holding the shell command, and
 * passes that context to the process executor. It then turns the exit code and captured output
 * into a response. Subclasses supply only the validation, the command and the command type.
 */
package io.arenadata.adbm.agent.gpbackup.executor;

import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessContext;
import io.arenadata.adbm.agent.gpbackup.dto.GpbackupProcessResult;
import io.arenadata.adbm.agent.gpbackup.dto.request.LogicalBackupRequest;
import io.arenadata.adbm.agent.gpbackup.dto.response.LogicalBackupResponse;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandStatus;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupProcessExecutor;
import io.arenadata.adbm.agent.utils.ProcessUtil;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

@Slf4j
public abstract class AbstractLogicalBackupRequestExecutor<T extends LogicalBackupRequest> implements LogicalBackupExecutor {
    private final GpbackupProcessExecutor processExecutor;

    @Override
    public LogicalBackupResponse execute(LogicalBackupRequest request) {
        // T is erased, so this cast checks nothing here; a request of the wrong class fails with
        // ClassCastException once the subclass's validate is entered.
        val preparedRequest = (T)request;
        validate(preparedRequest);
        val processContext = createCommand(preparedRequest);
        val processResult = processExecutor.execute(processContext);
        return createResponse(processResult, processContext.getCommand());
    }

    protected abstract void validate(T request);

    protected abstract GpbackupProcessContext createCommand(T request);

    private LogicalBackupResponse createResponse(GpbackupProcessResult processResult, String command) {
        // Only the successful exit code yields OK, and any other code yields ERROR. Both responses
        // keep stdout as successMessage; stderr is added only on error.
        if (processResult.getExitCode() == ProcessUtil.SUCCESSFUL_EXIT_CODE) {
            return LogicalBackupResponse.builder()
                .status(LogicalBackupCommandStatus.OK)
                .exitCode(processResult.getExitCode())
                .successMessage(processResult.getOutMessage())
                .command(command)
                .build();
        } else {
            return LogicalBackupResponse.builder()
                .status(LogicalBackupCommandStatus.ERROR)
                .exitCode(processResult.getExitCode())
                .successMessage(processResult.getOutMessage())
                .errorMessage(processResult.getErrMessage())
                .command(command)
                .build();
        }
    }

    public AbstractLogicalBackupRequestExecutor(GpbackupProcessExecutor processExecutor) {
        this.processExecutor = processExecutor;
    }
}

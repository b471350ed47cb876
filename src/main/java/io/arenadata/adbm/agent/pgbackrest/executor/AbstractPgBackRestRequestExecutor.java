/*
 * Turns a typed pgBackRest request into a process run and a status response, as a template that
 * concrete executors fill in. The public execute method first casts the request to the subclass's
 * request type. It then calls the subclass's validate and createCommand, hands the resulting
 * process context to the shared process executor, and maps the finished process's exit code to an
 * OK or ERROR response. Subclasses also use getConfigFile to find the pgBackRest configuration
 * file that belongs to the request's backup or stream config.
 */
package io.arenadata.adbm.agent.pgbackrest.executor;

import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestStreamConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.PgBackRestRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.PgBackRestExecutorResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessContext;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcessResult;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessExecutor;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.utils.ProcessUtil;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

@Slf4j
public abstract class AbstractPgBackRestRequestExecutor<T extends PgBackRestRequest> implements PgBackRestExecutor {
    private final PgBackRestProcessExecutor processExecutor;
    private final PgBackRestConfigurationService configurationService;

    public AbstractPgBackRestRequestExecutor(PgBackRestProcessExecutor processExecutor,
                                             PgBackRestConfigurationService configurationService) {
        this.processExecutor = processExecutor;
        this.configurationService = configurationService;
    }

    /**
     * Picks the configuration file path by config type: BACKUP configs are looked up by timeline
     * id and backup config id, STREAM configs by stream id, and any other type raises
     * UnsupportedOperationException. The downcasts rely on the type tag matching the config's
     * actual class.
     */
    protected String getConfigFile(PgBackRestRequest request) {
        switch (request.getConfig().getType()) {
            case BACKUP:
                val pgBackRestBackupConfig = (PgBackRestBackupConfig) request.getConfig();
                return configurationService.getConfigFilePath(pgBackRestBackupConfig.getTimelineId(),
                        pgBackRestBackupConfig.getBackupConfigId()).toString();
            case STREAM:
                val pgBackRestStreamConfig = (PgBackRestStreamConfig) request.getConfig();
                return configurationService.getStreamConfigFilePath(pgBackRestStreamConfig.getStreamId()).toString();
            default:
                throw new UnsupportedOperationException(String.format("PgBackRest config type %s is not implemented yet", request.getConfig().getType()));
        }
    }

    @Override
    public PgBackRestExecutorResponse execute(PgBackRestRequest request) {
        // The unchecked cast is erased at run time, so a request of the wrong subclass is only
        // rejected, with a ClassCastException, when validate is called on it.
        T prepareRequest = (T) request;
        // Validation runs before the command is built, so createCommand can assume that the fields
        // checked there are present.
        validate(prepareRequest);
        PgBackRestProcessContext pgBackRestProcessContext = createCommand(prepareRequest);
        PgBackRestProcessResult processResult = processExecutor.execute(pgBackRestProcessContext);
        return createPgBackRestExecutorResponse(processResult, pgBackRestProcessContext.getCommand());
    }

    protected abstract void validate(T request);
    protected abstract PgBackRestProcessContext createCommand(T request);

    /**
     * Any exit code other than the successful one is reported as ERROR. The output message is kept
     * in both cases, while the error message is only filled in on failure, and the executed
     * command string is returned for either outcome.
     */
    private PgBackRestExecutorResponse createPgBackRestExecutorResponse(PgBackRestProcessResult processResult,
                                                                        String command) {
        if (processResult.getExitCode() == ProcessUtil.SUCCESSFUL_EXIT_CODE) {
            return PgBackRestExecutorResponse.builder()
                    .status(PgBackRestExecutorStatus.OK)
                    .exitCode(processResult.getExitCode())
                    .successMessage(processResult.getOutMessage())
                    .command(command)
                    .build();
        } else {
            return PgBackRestExecutorResponse.builder()
                    .status(PgBackRestExecutorStatus.ERROR)
                    .exitCode(processResult.getExitCode())
                    .successMessage(processResult.getOutMessage())
                    .errorMessage(processResult.getErrMessage())
                    .command(command)
                    .build();
        }
    }
}

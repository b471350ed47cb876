/*
 * Stops pgBackRest work in one of two ways, chosen by the request's kill flag. With kill set,
 * every process the process provider returns is killed in parallel, and the kill commands that
 * succeeded are reported; the call fails only when no kill succeeded. Otherwise each stanza in the
 * request gets a pgBackRest stop, then a start (resume), then pg_stop_backup run through psql on
 * the stanza's port. The resume responses become the reply message. Each stage begins only after
 * all futures of the previous stage have finished.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.TerminateRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.ResumeBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.ResumeBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.TerminateResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestProcess;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessProvider;
import io.arenadata.adbm.agent.pgbackrest.process.PgBackRestProcessService;
import io.arenadata.adbm.agent.service.operation.TerminateService;
import io.arenadata.adbm.common.model.response.AgentResponseWithMessage;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import static ADBM.agent.CommandType.BASH;
import static io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType.RESUME_BACKUP;
import static io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType.TERMINATE;
import static io.arenadata.adbm.agent.utils.HandleResponseUtil.buildSuccessGrpcResponse;
import static io.arenadata.adbm.agent.utils.HandleResponseUtil.getSuccessGrpcResponseWithMessage;
import static io.arenadata.adbm.agent.utils.HandleResponseUtil.processResponsesWithResult;
import static io.arenadata.adbm.agent.utils.ProcessUtil.getProcessKey;
import static java.lang.String.format;

@Slf4j
@Component("terminateService")
public class TerminateServiceImpl implements TerminateService {

    /**
     * Separates per-process messages when kill results are joined; two successes give "Process
     * killed successfully for key: a,Process killed successfully for key: b".
     */
    private static final String MESSAGE_DELIMITER = ",";

    /**
     * Shared by the already-finished check and the "No such process" kill error, so both cases
     * read the same to the caller; %s receives the key from getProcessKey.
     */
    private static final String NO_RUNNING_PROCESS_ERROR_MESSAGE_TEMPLATE = "There is no running process for key: %s";

    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;
    private final PgBackRestProcessProvider pgBackRestProcessProvider;
    private final PgBackRestProcessService processService;
    /**
     * Runs the pg_stop_backup shell command for each stanza in the non-kill path.
     */
    private final BashCommandExecutor commandExecutor;

    /**
     * Operation name put on every pgBackRest stop and resume request built here, tagging them as
     * part of the terminate operation.
     */
    private static final String OPERATION = AgentOperation.TERMINATE.getName();

    @Override
    public Future<AdbmGrpcResponse> execute(TerminateRequest request) {
        // The kill path ignores the request's stanza list and acts on every process the provider
        // returns; an exception thrown inside map, as processKillResults does, turns the returned
        // future into a failed one.
        if (request.getKill()) {
            return terminatePgBackRestProcesses()
                    .map(this::processKillResults)
                    .map(killedProcessesResult ->
                            getSuccessGrpcResponse(request, killedProcessesResult)
                    );
        } else {
            // The stop responses are passed through processResponsesWithResult, but its value is
            // then dropped: compose starts the resume stage only if that step succeeded, and only
            // the resume responses travel on to stopBackup and into the reply.
            return stop(request)
                    .map(terminateResponses -> processResponsesWithResult(terminateResponses, TERMINATE.getCommand()))
                    .compose(responses -> start(request))
                    .map(resumeBackupResponses -> processResponsesWithResult(resumeBackupResponses, RESUME_BACKUP.getCommand()))
                    .compose(responses -> stopBackup(request, responses))
                    .map(responses -> getSuccessGrpcResponseWithMessage(request.getHeaders(), responses));
        }
    }

    private Future<List<ProcessKillResult>> terminatePgBackRestProcesses() {
        return futureExecutor.tryExecuteBlocking(() -> {
            // Takes a snapshot of the provider's processes, so the kills below work on a fixed
            // list.
            List<PgBackRestProcess> pgBackRestProcesses = new ArrayList<>(pgBackRestProcessProvider.getAll());
            // An empty snapshot means there is nothing to terminate, and it is reported as an
            // error instead of an empty success.
            if (pgBackRestProcesses.isEmpty()) {
                throw new IllegalStateException("There are no running pgBackRest processes");
            }

            // killProcess never throws, so one failing process does not abort the stream; collect
            // keeps the snapshot's order even though the kills run concurrently.
            return pgBackRestProcesses.parallelStream()
                    .map(this::killProcess)
                    .collect(Collectors.toList());
        });
    }

    /**
     * Succeeds if at least one kill succeeded. Then only the successes are kept: their messages
     * are joined with commas and their kill commands listed, and failures are dropped. If none
     * succeeded, all error messages are joined into the exception text. Example: [ok a, fail b]
     * yields a's message and one kill command; [fail a, fail b] throws.
     */
    private ProcessKillSuccessResults processKillResults(List<ProcessKillResult> killResults) {
        // noneMatch is true when every result failed; the list is never empty here because
        // terminatePgBackRestProcesses rejects an empty snapshot.
        boolean isAllProcessKillResultsFails = killResults.stream().noneMatch(ProcessKillResult::isSuccess);
        if (!isAllProcessKillResultsFails) {
            return new ProcessKillSuccessResults(
                    killResults.stream().filter(ProcessKillResult::isSuccess).map(ProcessKillResult::getSuccessMessage).collect(Collectors.joining(MESSAGE_DELIMITER)),
                    killResults.stream().filter(ProcessKillResult::isSuccess).map(ProcessKillResult::getKillCommand).collect(Collectors.toList())
            );
        } else {
            String responsesErrorMessage = killResults.stream()
                    .filter(r -> !r.isSuccess())
                    .collect(Collectors.toList())
                    .stream().map(ProcessKillResult::getErrorMessage)
                    .collect(Collectors.joining(MESSAGE_DELIMITER));
            throw new IllegalStateException("Processing terminate request errors:\n" + responsesErrorMessage);
        }
    }

    /**
     * Builds the kill-path reply: the readable message is encoded as JSON through
     * AgentResponseWithMessage with an empty list, and the kill commands are passed separately to
     * buildSuccessGrpcResponse.
     */
    private AdbmGrpcResponse getSuccessGrpcResponse(TerminateRequest request,
                                                    ProcessKillSuccessResults killedProcessesResult) {
        return buildSuccessGrpcResponse(
                request.getHeaders(),
                JsonObject.mapFrom(
                                new AgentResponseWithMessage(
                                        "Killed pgBackRest processes: " + killedProcessesResult.getMessage(),
                                        Collections.emptyList())
                        )
                        .encode(),
                killedProcessesResult.getKillCommands()
        );
    }

    /**
     * Turns one process into a result without throwing. A process the service reports as finished
     * gives a not-running failure. Any exception, including one rethrown from
     * killPgBackRestProcess, is logged and becomes a failure with a generic message.
     */
    private ProcessKillResult killProcess(PgBackRestProcess process) {
        String processKey = getProcessKey(process);
        try {
            if (!processService.isProcessFinished(process)) {
                return killPgBackRestProcess(process, processKey);
            }
            return ProcessKillResult.builder()
                    .isSuccess(false)
                    .errorMessage(format(NO_RUNNING_PROCESS_ERROR_MESSAGE_TEMPLATE, processKey))
                    .build();
        } catch (Exception e) {
            String errMsg = "Error in killing pgBackRest process for key: " + processKey;
            log.error(errMsg, e);
            return ProcessKillResult.builder()
                    .isSuccess(false)
                    .errorMessage(errMsg)
                    .build();
        }
    }

    private ProcessKillResult killPgBackRestProcess(PgBackRestProcess process, String processKey) throws Exception {
        try {
            String killCommand = processService.killProcess(process);
            // The process is marked terminating only after killProcess returned a command without
            // throwing; a failed kill leaves the flag unchanged.
            process.setTerminating(true);

            return ProcessKillResult.builder()
                    .isSuccess(true)
                    .successMessage(String.format("Process killed successfully for key: %s", processKey))
                    .killCommand(killCommand)
                    .build();
        } catch (Exception e) {
            // A "No such process" error means the process ended between the finished check and the
            // kill, so it is reported like an already finished process; any other error goes back
            // to killProcess, which logs it.
            if (e.getMessage().contains("No such process")) {
                return ProcessKillResult.builder()
                        .isSuccess(false)
                        .errorMessage(String.format(NO_RUNNING_PROCESS_ERROR_MESSAGE_TEMPLATE, processKey))
                        .build();
            } else {
                throw e;
            }
        }
    }

    /**
     * Sends one pgBackRest stop per stanza at once. CompositeFuture.join waits for every stanza
     * and fails if any stop failed; on success, null responses are removed before the list is
     * returned.
     */
    private Future<List<TerminateResponse>> stop(TerminateRequest request) {
        return CompositeFuture.join(
                request.getStanzaList().stream().map(stanza -> {
                    // Fully qualified because the gRPC TerminateRequest imported above has the
                    // same simple name. Headers, backup config and force flag are the same for
                    // every stanza; only stanza name and segment id differ.
                    io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest terminateRequest=
                            new io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest(
                                                request.getHeaders().getOperationId(),
                                                OPERATION,
                                                new PgBackRestBackupConfig(
                                                        request.getHeaders().getTimelineId(),
                                                        request.getBackupConfigParam().getBackupConfigId(),
                                                        request.getBackupConfigParam().getRepoHash()),
                                                new StanzaParam(
                                                        stanza.getName(),
                                                        stanza.getSegmentId()),
                                                request.getForce());
                    return stop(terminateRequest);
                }).collect(Collectors.toList())
        ).map(futureList -> futureList.<TerminateResponse>list().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    /**
     * Mirrors the stop stage for resume: the same header and backup-config fields per stanza, no
     * force flag, and the same join and null filtering.
     */
    private Future<List<ResumeBackupResponse>> start(TerminateRequest request) {
        return CompositeFuture.join(
                request.getStanzaList().stream().map(stanza -> {
                    ResumeBackupRequest resumeBackupRequest = new ResumeBackupRequest(
                            request.getHeaders().getOperationId(),
                            OPERATION,
                            new PgBackRestBackupConfig(
                                    request.getHeaders().getTimelineId(),
                                    request.getBackupConfigParam().getBackupConfigId(),
                                    request.getBackupConfigParam().getRepoHash()),
                            new StanzaParam(
                                    stanza.getName(),
                                    stanza.getSegmentId()));
                    return start(resumeBackupRequest);
                }).collect(Collectors.toList())
        ).map(futureList -> futureList.<ResumeBackupResponse>list().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    /**
     * Runs pg_stop_backup on every stanza's port concurrently, then returns the resume responses
     * it was given, so the reply describes the resume step. Each single-port future always
     * completes, so a failing psql command cannot fail this join.
     */
    private Future<Collection<ResumeBackupResponse>> stopBackup(TerminateRequest request,
                                                                Collection<ResumeBackupResponse> responses) {
        return CompositeFuture.join(
                request.getStanzaList().stream().map(s -> stopBackup(s.getPort()))
                        .collect(Collectors.toList())
        ).map(compositeFuture -> responses);
    }

    /**
     * Runs psql against database postgres in utility session role on the given port; for port 6000
     * the command ends in psql -d postgres -p 6000 -c 'select pg_stop_backup();'.
     */
    private Future<Void> stopBackup(int port) {
        return Future.future(promise ->
                commandExecutor.execute(CommandRequest.newBuilder()
                                .addCommand(String.format("PGOPTIONS=\"-c gp_session_role=utility\" psql -d postgres -p %d -c 'select pg_stop_backup();'", port))
                                .setType(BASH)
                                .build()
                        )
                        .onSuccess(result -> promise.complete())
                        .onFailure(error -> {
                            // A failure is only logged and the promise still completes, so a
                            // failed pg_stop_backup does not turn an otherwise successful
                            // terminate into an error.
                            log.warn("Stop backup command failed", error);
                            promise.complete();
                        })
        );
    }

    /**
     * Single-stanza stop: the pgBackRest client call is wrapped by
     * futureExecutor.tryExecuteBlocking, and the resulting future is one element of the
     * stanza-level join.
     */
    private Future<TerminateResponse> stop(io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest terminateRequest) {
        return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.stop(terminateRequest));
    }

    /**
     * Single-stanza resume, wrapped the same way as the single-stanza stop.
     */
    private Future<ResumeBackupResponse> start(ResumeBackupRequest resumeBackupRequest) {
        return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.start(resumeBackupRequest));
    }

    public TerminateServiceImpl(FutureExecutor futureExecutor, PgBackRestClient pgBackRestClient,
                                PgBackRestProcessProvider pgBackRestProcessProvider, PgBackRestProcessService processService,
                                BashCommandExecutor commandExecutor) {
        this.futureExecutor = futureExecutor;
        this.pgBackRestClient = pgBackRestClient;
        this.pgBackRestProcessProvider = pgBackRestProcessProvider;
        this.processService = processService;
        this.commandExecutor = commandExecutor;
    }

    /**
     * Immutable pair carried from processKillResults to getSuccessGrpcResponse: the comma-joined
     * success message and the kill commands of the successful kills.
     */
    private static final class ProcessKillSuccessResults {
        private final String message;
        private final List<String> killCommands;

        public ProcessKillSuccessResults(String message, List<String> killCommands) {
            this.message = message;
            this.killCommands = killCommands;
        }
        public String getMessage() {
            return message;
        }

        public List<String> getKillCommands() {
            return killCommands;
        }
        /**
         * Equal when both message and killCommands match, each compared null-safely.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ProcessKillSuccessResults)) return false;
            final ProcessKillSuccessResults other = (ProcessKillSuccessResults) o;
            final Object thisMessage = this.getMessage();
            final Object otherMessage = other.getMessage();
            if (thisMessage == null ? otherMessage != null : !thisMessage.equals(otherMessage)) return false;
            final Object thisKillCommands = this.getKillCommands();
            final Object otherKillCommands = other.getKillCommands();
            if (thisKillCommands == null ? otherKillCommands != null : !thisKillCommands.equals(otherKillCommands))
                return false;
            return true;
        }

        /**
         * Combines both fields with multiplier 59, using 43 for a null field; with both fields
         * null the result is (1*59+43)*59+43 = 6061.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object thisMessage = this.getMessage();
            result = result * PRIME + (thisMessage == null ? 43 : thisMessage.hashCode());
            final Object thisKillCommands = this.getKillCommands();
            result = result * PRIME + (thisKillCommands == null ? 43 : thisKillCommands.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "TerminateServiceImpl.ProcessKillSuccessResults(message=" + this.getMessage() + ", killCommands=" + this.getKillCommands() + ")";
        }
    }

    /**
     * Outcome of one kill attempt built by killProcess or killPgBackRestProcess. Successes set
     * successMessage and killCommand; failures set only errorMessage, so the unused fields stay
     * null.
     */
    @Builder
    private static final class ProcessKillResult {
        private final boolean isSuccess;
        private String errorMessage;
        private String successMessage;
        private String killCommand;

        public boolean isSuccess() {
            return isSuccess;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getSuccessMessage() {
            return successMessage;
        }

        public String getKillCommand() {
            return killCommand;
        }
    }
}

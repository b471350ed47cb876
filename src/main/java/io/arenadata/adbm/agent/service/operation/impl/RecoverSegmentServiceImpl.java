/*
 * Recovers one segment data directory to a restore point and checks the outcome. execute first
 * records the minimum recovery ending location from pg_controldata and starts the server with
 * pg_ctl in utility mode. It then waits through a circuit breaker until postmaster.pid is gone and
 * reads pg_controldata again. Recovery counts as good only if the cluster state is 'shut down in
 * recovery' and the new location lies between the recorded one and the expected LSN of the target
 * restore point. Each step runs only after the previous one succeeds, and the AtomicReference
 * carries the first reading to the final check.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.IgnoreExitCodesParam;
import ADBM.agent.RecoverSegmentRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.exception.CommandExecutorException;
import io.arenadata.adbm.agent.factory.CircuitBreakerFactory;
import io.arenadata.adbm.agent.service.operation.RecoverSegmentService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.agent.utils.LsnUtil;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class RecoverSegmentServiceImpl implements RecoverSegmentService {
    /**
     * Starts the server on the given port in the utility role, with no preloaded libraries,
     * archiving off and debug2 logging. The -w -t 1 options wait at most one second for startup,
     * and startSegment tolerates exit code 1 from this call.
     */
    private static final String GP_START_SEGMENT_TEMPLATE =
        "pg_ctl -o \"-p %d -c gp_role=utility -c shared_preload_libraries='' -c archive_mode=off -c log_min_messages=debug2\" -D %s start -w -t 1";
    /**
     * echo $? prints the exit status of test: 0 while postmaster.pid exists and 1 once it is gone.
     */
    private static final String CHECK_RECOVERY_TEMPLATE = "test -f %s/postmaster.pid; echo $?";
    private static final String PG_CONTROL_DATA_TEMPLATE = "pg_controldata %s";
    /**
     * grep keeps the matched text and awk prints its fifth whitespace field. In 'Minimum recovery
     * ending location: 0/3000028' the fields are Minimum, recovery, ending, location: and
     * 0/3000028.
     */
    private static final String GET_MIN_RECOVERY_ENDING_LOCATION =
        "pg_controldata %s | grep -oE 'Minimum recovery ending location:\\s+[0-9A-F]+/[0-9A-F]+' | awk '{print $5}'";
    // Output of "test -f ...; echo $?" once postmaster.pid is gone
    private static final String FILE_DOESNT_EXIST_RESULT = "1\n";
    /**
     * Used both as the exit code startSegment ignores and as the code on every
     * CommandExecutorException thrown here.
     */
    private static final int ERROR_CODE = 1;
    private static final String EXPECTED_DATABASE_CLUSTER_STATE = "shut down in recovery";
    private static final String AWAIT_RECOVERY_FINISHED_SUCCESS = "Recovery of dataDir %s is finished. Response code: %s";
    private static final String AWAIT_RECOVERY_FINISHED_FAIL = "Recovery of dataDir %s is not finished yet. Response code: %s";
    private static final String CHECK_RECOVERY_RESULT_SUCCESS =
        "Database cluster is in expected state: %s, minimum recovery ending location: %s corresponds to expected";
    private static final String CHECK_DATABASE_CLUSTER_STATE_FAIL =
        "Wrong database cluster state of %s. Current: %s, expected: %s";
    private static final String CHECK_LSN_FAIL =
        "Wrong minimum recovery ending location of %s. Current: %s, lsn of target rp: %s, minimum recovery ending location before restore %s";

    private static final String PARSE_CONTROL_DATA_FAIL = "Fail to parse control_data. Input: %s, regexp: %s";

    private static final String CIRCUIT_BREAKER_NAME = "recover-to-restore-point-circuit-breaker";
    /**
     * Group 1 captures the rest of the line, because . does not match a line break. The LSN
     * pattern captures a hex/hex value such as 0/3000028.
     */
    private static final String CLUSTER_STATE_REGEXP = "Database cluster state:\\s+(.+)";
    private static final String LSN_REGEXP = "Minimum recovery ending location:\\s+([0-9A-F]+/[0-9A-F]+)";
    private final BashCommandExecutor bashCommandExecutor;
    private final CircuitBreakerFactory circuitBreakerFactory;

    @Override
    public Future<AdbmGrpcResponse> execute(RecoverSegmentRequest request) {
        val dataDir = request.getDataDir();
        // The data directory is shell-quoted once and reused in all four commands, since each one
        // goes through bash.
        val quotedDataDir = shellQuote(dataDir);
        val startSegmentCommand = String.format(GP_START_SEGMENT_TEMPLATE, request.getPort(), quotedDataDir);
        val awaitRecoveryFinishedCommand = String.format(CHECK_RECOVERY_TEMPLATE, quotedDataDir);
        val pgControlDataCommand = String.format(PG_CONTROL_DATA_TEMPLATE, quotedDataDir);
        val getMinRecoveryEndingLocationCommand = String.format(GET_MIN_RECOVERY_ENDING_LOCATION, quotedDataDir);
        val lsnBeforeRecovery = new AtomicReference<String>();
        // Listed in execution order for the success response.
        val commands = Arrays.asList(getMinRecoveryEndingLocationCommand, startSegmentCommand, awaitRecoveryFinishedCommand, pgControlDataCommand);

        return Future.future(promise ->
            bashCommandExecutor.execute(getMinRecoveryEndingLocationCommand)
                .compose(result -> {
                    // Line breaks from the command output are stripped, so the stored value is a
                    // bare LSN for LsnUtil in the final check.
                    lsnBeforeRecovery.set(result.replace("\n", ""));
                    return startSegment(startSegmentCommand);
                })
                .compose(result -> awaitRecoveryFinished(awaitRecoveryFinishedCommand, dataDir))
                .compose(result -> checkRecoveryResult(pgControlDataCommand, dataDir, request.getExpectedLsn(), lsnBeforeRecovery.get()))
                .onSuccess(result -> promise.complete(HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), commands)))
                .onFailure(error -> {
                    // After logging, the original error is passed on unchanged.
                    log.error("Recover to restore point action failed: " + error.getMessage(), error);
                    promise.fail(error);
                })
        );
    }

    /**
     * Wraps the value in single quotes and rewrites each embedded quote as close quote, a
     * double-quoted quote, then reopen. For example, /data/o'k becomes '/data/o'"'"'k'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    private Future<JsonObject> startSegment(String command) {
        // Unlike the other steps, this one sends a CommandRequest, because only here must an exit
        // code be tolerated.
        return bashCommandExecutor.execute(CommandRequest.newBuilder()
                .addCommand(command)
                .setIgnoreExitCodeParam(IgnoreExitCodesParam.newBuilder()
                        .addCodes(ERROR_CODE)
                        .build())
                .build());
    }

    private Future<String> awaitRecoveryFinished(String command, String dataDir) {
        return circuitBreakerFactory.createCircuitBreaker(CIRCUIT_BREAKER_NAME)
            .execute(promise -> bashCommandExecutor.execute(command)
                .map(result -> {
                    // Compares the exact output, trailing newline included. A 0 means the server
                    // is still running, so this attempt fails with CommandExecutorException and
                    // the circuit breaker from the factory decides what follows.
                    if (FILE_DOESNT_EXIST_RESULT.equals(result)) {
                        log.info(String.format(AWAIT_RECOVERY_FINISHED_SUCCESS, dataDir, result));
                        return result;
                    }
                    log.debug(String.format(AWAIT_RECOVERY_FINISHED_FAIL, dataDir, result));
                    throw new CommandExecutorException(ERROR_CODE, String.format(AWAIT_RECOVERY_FINISHED_FAIL, dataDir, result));
                })
                .onComplete(promise));
    }

    private Future<String> checkRecoveryResult(String pgControlDataCommand, String dataDir, String lsnOfTargetRestorePoint, String minRecoveryEndingLocationBeforeRecovery) {
        return bashCommandExecutor.execute(pgControlDataCommand)
            .map(controlData -> {
                // A state other than 'shut down in recovery' fails before any LSN is parsed.
                val clusterState = parseControlData(controlData, CLUSTER_STATE_REGEXP);
                if (!EXPECTED_DATABASE_CLUSTER_STATE.equals(clusterState)) {
                    val errorMessage = String.format(CHECK_DATABASE_CLUSTER_STATE_FAIL, dataDir, clusterState, EXPECTED_DATABASE_CLUSTER_STATE);
                    log.warn(errorMessage);
                    throw new CommandExecutorException(ERROR_CODE, errorMessage);
                }

                val minRecoveryEndingLocation = parseControlData(controlData, LSN_REGEXP);

                val lsnAfterRestore = LsnUtil.lsnToBigInt(minRecoveryEndingLocation);
                val lsnBeforeRestore = LsnUtil.lsnToBigInt(minRecoveryEndingLocationBeforeRecovery);
                val lsnOfTargetRP = LsnUtil.lsnToBigInt(lsnOfTargetRestorePoint);

                // The new location must be no lower than the reading taken before recovery and no
                // higher than the target LSN, and both bounds are inclusive. With a before-value
                // of 0/3000000 and a target of 0/5000000, 0/4000000 passes, while 0/6000000 fails
                // with all three values in the message.
                if (lsnAfterRestore.compareTo(lsnBeforeRestore) >= 0 && lsnAfterRestore.compareTo(lsnOfTargetRP) <= 0) {
                    log.info(String.format(CHECK_RECOVERY_RESULT_SUCCESS, clusterState, minRecoveryEndingLocation));
                    return controlData;
                } else {
                    val errorMessage =
                        String.format(CHECK_LSN_FAIL,
                            dataDir, minRecoveryEndingLocation, lsnOfTargetRestorePoint, minRecoveryEndingLocationBeforeRecovery);
                    log.warn(errorMessage);
                    throw new CommandExecutorException(ERROR_CODE, errorMessage);
                }

            });
    }

    /**
     * Returns group 1 of the first match. No match throws CommandExecutorException, which fails
     * the map in checkRecoveryResult and so the whole execute chain.
     */
    private String parseControlData(String input, String regexp) {
        val pattern = Pattern.compile(regexp);
        val matcher = pattern.matcher(input);

        if (matcher.find()) {
            return matcher.group(1);
        } else {
            val errorMessage = String.format(PARSE_CONTROL_DATA_FAIL, input, regexp);
            log.error(errorMessage);
            throw new CommandExecutorException(ERROR_CODE, errorMessage);
        }
    }
}

/*
 * Recovers a cluster by chaining asynchronous steps: an FTS probe scan through SQL, a wait on
 * segment status, gprecoverseg through bash when mirrors are restored, and a final status check.
 * recover builds an EmptyRequest that carries the caller's headers and hands it to every step.
 * executeRequest picks the step list from isMirrorsRestored. A success response names a single
 * command, while any failure is logged and reported as a RuntimeException with a fixed prefix.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.EmptyRequest;
import ADBM.agent.RecoverClusterRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.service.operation.CheckSegmentStatusService;
import io.arenadata.adbm.agent.service.operation.RecoverClusterService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class RecoverClusterServiceImpl implements RecoverClusterService {
    /**
     * Runs gprecoverseg without the confirmation prompt (-a), as a full recovery (-F), with
     * verbose output. It is used only on the restored-mirrors path.
     */
    private static final String GP_RECOVER_SEG_COMMAND = "gprecoverseg -aF -vvv";
    /**
     * Asks the Greenplum fault tolerance service to probe segments now rather than at its next
     * interval, so segment status is current before the wait.
     */
    private static final String GP_REQUEST_FTS_PROBE_SCAN_COMMAND = "SELECT gp_request_fts_probe_scan();";
    private final CheckSegmentStatusService checkSegmentStatusService;
    private final BashCommandExecutor bashCommandExecutor;
    private final SqlCommandExecutor sqlCommandExecutor;

    @Autowired
    public RecoverClusterServiceImpl(CheckSegmentStatusService checkSegmentStatusService,
                                     BashCommandExecutor bashCommandExecutor,
                                     SqlCommandExecutor sqlCommandExecutor) {
        this.checkSegmentStatusService = checkSegmentStatusService;
        this.bashCommandExecutor = bashCommandExecutor;
        this.sqlCommandExecutor = sqlCommandExecutor;
    }

    @Override
    public Future<AdbmGrpcResponse> recover(RecoverClusterRequest request) {
        val emptyRequest = EmptyRequest.newBuilder()
                .setHeaders(request.getHeaders())
                .build();
        // The success response reports gprecoverseg for the mirrors path and the probe-scan SQL
        // otherwise, even though the mirrors path runs both.
        return Future.future(promise -> executeRequest(emptyRequest, request.getIsMirrorsRestored())
                .onSuccess(result -> promise.complete(HandleResponseUtil.buildSuccessGrpcResponse(emptyRequest.getHeaders(), request.getIsMirrorsRestored() ? GP_RECOVER_SEG_COMMAND : GP_REQUEST_FTS_PROBE_SCAN_COMMAND)))
                .onFailure(error -> {
                    val message = "Failed to run recover process commands: " + error.getMessage();
                    log.error(message, error);
                    promise.fail(new RuntimeException(message));
                }));
    }

    private Future<Void> executeRequest(EmptyRequest request, boolean isMirrorsRestored) {
        // Steps run strictly in order, and each compose starts only after the previous future
        // succeeds: probe scan, wait, gprecoverseg, then a status check. The first failure skips
        // the remaining steps and fails the promise.
        if (isMirrorsRestored) {
            return Future.future(promise ->
                    executeGpRequestFtsProbeScan(request)
                            .compose(result -> checkSegmentStatusService.startWait(request))
                            .compose(result -> executeGpRecoverSeg(request))
                            .compose(result -> checkSegmentStatusService.checkStatus(request))
                            .onSuccess(result -> promise.complete())
                            .onFailure(promise::fail));
        }

        // Without restored mirrors, the same chain runs minus gprecoverseg.
        return executeGpRequestFtsProbeScan(request)
                .compose(result -> checkSegmentStatusService.startWait(request))
                .compose(result -> checkSegmentStatusService.checkStatus(request));
    }

    private Future<JsonObject> executeGpRecoverSeg(EmptyRequest request) {
        return bashCommandExecutor.execute(CommandRequest.newBuilder()
                .setHeaders(request.getHeaders())
                .addCommand(GP_RECOVER_SEG_COMMAND)
                .build())
                .onSuccess(recoverResult -> log.debug("The command '{}' finished with success; result: {}", GP_RECOVER_SEG_COMMAND, recoverResult))
                .onFailure(error -> {
                    val message = String.format("Failed to run '%s' command: %s", GP_RECOVER_SEG_COMMAND, error.getMessage());
                    log.error(message, error);
                });
    }

    private Future<JsonObject> executeGpRequestFtsProbeScan(EmptyRequest request) {
        return sqlCommandExecutor.execute(CommandRequest.newBuilder()
                .setHeaders(request.getHeaders())
                .addCommand(GP_REQUEST_FTS_PROBE_SCAN_COMMAND).build());
    }
}

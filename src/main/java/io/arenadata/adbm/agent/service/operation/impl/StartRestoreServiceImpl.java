/*
 * Fans a restore request out to one pgBackRest restore per segment backup name, each run on a
 * worker thread and joined so the reply waits for all of them. Every per-segment request shares
 * the request's headers, repository settings, restore point, Postgres timeline, database sets and
 * flags; only the stanza and backup name vary. The joined responses pass through
 * processResponsesWithResult for the restore command and then become a success gRPC response
 * carrying a message.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.StartRestoreRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartRestoreResponse;
import io.arenadata.adbm.agent.service.operation.StartRestoreService;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import static io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType.START_RESTORE;
import static io.arenadata.adbm.agent.utils.HandleResponseUtil.getSuccessGrpcResponseWithMessage;
import static io.arenadata.adbm.agent.utils.HandleResponseUtil.processResponsesWithResult;

/**
 * Restores each segment's named backup up to the request's restore point, all segments in
 * parallel; any failed restore fails the request with the errors per segment.
 */
@Slf4j
@Component("startRestoreService")
public class StartRestoreServiceImpl implements StartRestoreService {
    /**
     * Operation name sent with every restore request this service makes.
     */
    private static final String OPERATION = AgentOperation.START_BINARY_RESTORE.getName();

    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;

    public StartRestoreServiceImpl(FutureExecutor futureExecutor, PgBackRestClient pgBackRestClient) {
        this.futureExecutor = futureExecutor;
        this.pgBackRestClient = pgBackRestClient;
    }

    @Override
    public Future<AdbmGrpcResponse> execute(StartRestoreRequest request) {
        return restore(request)
                .map(responses -> processResponsesWithResult(responses, START_RESTORE.getCommand()))
                .map(responses -> getSuccessGrpcResponseWithMessage(request.getHeaders(), responses));
    }

    private Future<List<StartRestoreResponse>> restore(StartRestoreRequest request) {
        // join waits for all restores to complete; if any fails, the joined future fails only
        // after the others finish, so restores already running are not abandoned. An empty list of
        // segment backup names completes at once with no responses.
        return CompositeFuture.join(
                request.getSegmentBackupNamesList().stream().map(segmentBackupInfo -> {
                    io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest startRestoreRequest =
                            new io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest(
                                    request.getHeaders().getOperationId(),
                                    OPERATION,
                                    new PgBackRestBackupConfig(
                                            request.getHeaders().getTimelineId(),
                                            request.getBackupConfigParam().getBackupConfigId(),
                                            request.getBackupConfigParam().getRepoHash()),
                                    new StanzaParam(
                                            segmentBackupInfo.getStanza().getName(),
                                            segmentBackupInfo.getStanza().getSegmentId()),
                                    segmentBackupInfo.getBackupName(),
                                    request.getRestorePointName(),
                                    request.getPostgresTimelineId(),
                                    new HashSet<>(request.getDatabasesList()),
                                    new HashSet<>(request.getExcludedDatabasesList()),
                                    request.getDelta(),
                                    request.getForce(),
                                    request.getProcessCount(),
                                    request.getIsMirror(),
                                    request.getIsParallelMirrorRestore(),
                                    request.getIsStreamingRestorePoints());
                    return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.restore(startRestoreRequest));
                }).collect(Collectors.toList())
        ).map(futureList -> futureList.<StartRestoreResponse>list());
    }
}

/*
 * Checks a named restore point against each segment backup listed in the request. For every entry,
 * one pgBackRest verify request is built from the request headers, the backup config, the entry's
 * stanza and backup name, and the shared restore point name. All requests are sent concurrently
 * and joined, and null responses are dropped. The rest are checked by processResponsesWithResult
 * under the verify-restore-point command and wrapped into a success gRPC reply carrying the
 * request headers.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.VerifyRestorePointRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.response.VerifyRestorePointResponse;
import io.arenadata.adbm.agent.service.operation.VerifyRestorePointService;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import static io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType.VERIFY_RESTORE_POINT;
import static io.arenadata.adbm.agent.utils.HandleResponseUtil.getSuccessGrpcResponseWithMessage;
import static io.arenadata.adbm.agent.utils.HandleResponseUtil.processResponsesWithResult;

@Slf4j
@Component("verifyRestorePointService")
public class VerifyRestorePointServiceImpl implements VerifyRestorePointService {

    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;

    /**
     * Operation name attached to every verify request sent to pgBackRest.
     */
    private static final String OPERATION = AgentOperation.VERIFY_RESTORE_POINT.getName();

    @Override
    public Future<AdbmGrpcResponse> execute(VerifyRestorePointRequest request) {
        // A failed verify on any segment makes the join fail, so the whole request fails and no
        // success reply is built.
        return verify(request)
                .map(response -> processResponsesWithResult(response, VERIFY_RESTORE_POINT.getCommand()))
                .map(responses -> getSuccessGrpcResponseWithMessage(request.getHeaders(), responses));
    }

    /**
     * An empty segment list joins zero futures and yields an empty response list.
     */
    private Future<List<VerifyRestorePointResponse>> verify(VerifyRestorePointRequest request) {
        return CompositeFuture.join(
                request.getSegmentBackupNamesList().stream().map(segmentBackupInfo -> {
                    // Fully qualified to tell the pgBackRest DTO apart from the gRPC request of
                    // the same simple name; only stanza, segment id and backup name vary between
                    // entries.
                    io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyRestorePointRequest verifyRestorePointRequest=
                            new io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyRestorePointRequest(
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
                                    request.getRestorePointName());
                    return verify(verifyRestorePointRequest);
                }).collect(Collectors.toList())
        ).map(futureList -> futureList.<VerifyRestorePointResponse>list().stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    /**
     * One segment's verify: the blocking client call goes through
     * futureExecutor.tryExecuteBlocking, and its result is the element the join collects.
     */
    private Future<VerifyRestorePointResponse> verify(io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyRestorePointRequest verifyRestorePointRequest) {
        return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.verify(verifyRestorePointRequest));
    }

    public VerifyRestorePointServiceImpl(FutureExecutor futureExecutor, PgBackRestClient pgBackRestClient) {
        this.futureExecutor = futureExecutor;
        this.pgBackRestClient = pgBackRestClient;
    }
}

/*
 * Turns an agent backup request into one pgBackRest backup per stanza, all started together on
 * worker threads, then asks pgBackRest for the info of each result. It wraps the details, with
 * this instance's host name, into a gRPC response. execute drives the chain: backup,
 * processResponsesWithResult, getBackupInfo, processResponsesWithResult again, then the response
 * builder. The commands list is filled in that order, so backup commands come before info
 * commands, and it is sent with the final response. getConfig gives both pgBackRest calls the same
 * timeline, config id and repo hash.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.StartBackupRequest;
import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcResponse;

import com.netflix.appinfo.ApplicationInfoManager;

import io.arenadata.adbm.agent.factory.dto.BackupInfoDetailsFactory;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestBackupType;
import io.arenadata.adbm.agent.service.operation.StartBackupService;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.arenadata.adbm.common.model.response.BackupInfoResponse;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType.GET_BACKUP_INFO;
import static io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType.START_BACKUP;
import static io.arenadata.adbm.agent.utils.HandleResponseUtil.buildSuccessGrpcResponseWithCommands;
import static io.arenadata.adbm.agent.utils.HandleResponseUtil.getCommands;
import static io.arenadata.adbm.agent.utils.HandleResponseUtil.processResponsesWithResult;

/**
 * Backs up every stanza of the request in parallel, then reads the info of each new backup set and
 * returns the details of the backups made, with the backup and info commands per segment.
 */
@Slf4j
@Component("startBackupService")
public class StartBackupServiceImpl implements StartBackupService {
    /**
     * Operation name passed with every pgBackRest request this service makes, both backup and
     * info.
     */
    private static final String OPERATION = AgentOperation.START_BINARY_BACKUP.getName();
    /**
     * The stanza names of a backup request come without their prefix; the segment id is read from
     * the whole name.
     */
    private static final String NO_STANZA_PREFIX = "";

    private final ApplicationInfoManager applicationInfoManager;
    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;
    private final BackupInfoDetailsFactory backupInfoDetailsFactory;

    public StartBackupServiceImpl(ApplicationInfoManager applicationInfoManager,
                                  FutureExecutor futureExecutor,
                                  PgBackRestClient pgBackRestClient,
                                  @Qualifier("backupInfoDetailsForCreateFactory") BackupInfoDetailsFactory backupInfoDetailsFactory) {
        this.applicationInfoManager = applicationInfoManager;
        this.futureExecutor = futureExecutor;
        this.pgBackRestClient = pgBackRestClient;
        this.backupInfoDetailsFactory = backupInfoDetailsFactory;
    }

    @Override
    public Future<AdbmGrpcResponse> execute(StartBackupRequest request) {
        // Filled by two later stages that run strictly one after the other, so backup commands
        // always precede info commands.
        List<AdbmGrpcCommand> commands = new ArrayList<>();
        return backup(request)
                .map(responses -> processResponsesWithResult(responses, START_BACKUP.getCommand()))
                .compose(responses -> {
                    // Commands are taken from the backup responses here, because after this
                    // compose only the info responses are passed down the chain.
                    commands.addAll(getCommands(responses));
                    return getBackupInfo(request, responses);
                })
                .map(responses -> processResponsesWithResult(responses, GET_BACKUP_INFO.getCommand()))
                .map(responses -> {
                    commands.addAll(getCommands(responses));
                    // The host name comes from this instance's Eureka metadata under the
                    // "hostName" key; Map.get gives null when that key is absent.
                    String segmentHostName = applicationInfoManager.getInfo().getMetadata()
                            .get(InstanceMetadataType.HOST_NAME.getValue());
                    return new BackupInfoResponse(segmentHostName, backupInfoDetailsFactory.create(responses));
                })
                .map(backupInfoResponse -> buildSuccessGrpcResponseWithCommands(request.getHeaders(),
                        JsonObject.mapFrom(backupInfoResponse).encode(), commands));
    }

    private Future<List<StartBackupResponse>> backup(StartBackupRequest request) {
        // join waits for every backup to complete and succeeds only if all succeed; if any fails,
        // it fails after the rest finish, so running backups are not cut short. An empty stanza
        // list completes at once with no responses.
        return CompositeFuture.join(
                request.getStanzaList().stream().map(stanza -> {
                    io.arenadata.adbm.agent.pgbackrest.dto.request.StartBackupRequest startBackupRequest =
                            new io.arenadata.adbm.agent.pgbackrest.dto.request.StartBackupRequest(
                                    request.getHeaders().getOperationId(),
                                    OPERATION,
                                    getConfig(request),
                                    new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                                    PgBackRestBackupType.valueOf(request.getBackupType().name()),
                                    request.getResume(),
                                    request.getDelta());
                    // Each pgBackRest call runs on a worker thread, and an exception it throws
                    // becomes a failed future in the join.
                    return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.backup(startBackupRequest));
                }).collect(Collectors.toList())
        ).map(futureList -> futureList.<StartBackupResponse>list());
    }

    /**
     * Info of the set each backup made; a backup whose label was not printed gives the info of
     * all sets of its stanza.
     */
    private Future<List<GetBackupInfoResponse>> getBackupInfo(StartBackupRequest request, Collection<StartBackupResponse> backups) {
        return CompositeFuture.join(
                backups.stream().map(backup -> {
                    GetBackupInfoRequest getBackupInfoRequest = new GetBackupInfoRequest(
                            request.getHeaders().getOperationId(),
                            OPERATION,
                            getConfig(request),
                            backup.getStanzaParam(),
                            NO_STANZA_PREFIX,
                            backup.getBackupLabel());
                    return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.info(getBackupInfoRequest));
                }).collect(Collectors.toList())
        ).map(futureList -> futureList.<GetBackupInfoResponse>list());
    }

    private PgBackRestBackupConfig getConfig(StartBackupRequest request) {
        // Timeline id comes from the headers; config id and repo hash come from the request's
        // backup config parameter. A new object is built on each call.
        return new PgBackRestBackupConfig(request.getHeaders().getTimelineId(),
                request.getBackupConfigParam().getBackupConfigId(),
                request.getBackupConfigParam().getRepoHash());
    }
}

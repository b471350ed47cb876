/*
 * Gathers pgBackRest backup info for every stanza in a request and returns it as a JSON success
 * response with the collected commands. The client calls run one after another on blocking threads
 * and add their results to a single shared list. If every result has status OK, the results are
 * turned into details by the factory and tagged with this host's name from the application info
 * metadata. Any non-OK result fails the whole future with a segments exception.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.BackupInfoSet;
import ADBM.agent.GetBackupInfoRequest;
import ADBM.agent.GetBackupInfoStanza;
import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcResponse;

import com.netflix.appinfo.ApplicationInfoManager;

import io.arenadata.adbm.agent.factory.dto.BackupInfoDetailsFactory;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.agent.service.operation.GetBackupInfoService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.model.instance.InstanceMetadataType;
import io.arenadata.adbm.common.model.response.BackupInfoDetail;
import io.arenadata.adbm.common.model.response.BackupInfoResponse;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.arenadata.adbm.common.utils.Utils;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Slf4j
@Component("getBackupInfoService")
public class GetBackupInfoServiceImpl implements GetBackupInfoService {
    private final ApplicationInfoManager applicationInfoManager;
    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;
    private final BackupInfoDetailsFactory backupInfoDetailsFactory;
    /**
     * This operation name is put into every per-stanza pgBackRest request.
     */
    private static final String OPERATION = AgentOperation.GET_BACKUP_INFO.getName();

    public GetBackupInfoServiceImpl(ApplicationInfoManager applicationInfoManager,
                                    FutureExecutor futureExecutor,
                                    PgBackRestClient pgBackRestClient,
                                    @Qualifier("backupInfoDetailsForGetFactory") BackupInfoDetailsFactory backupInfoDetailsFactory) {
        this.applicationInfoManager = applicationInfoManager;
        this.futureExecutor = futureExecutor;
        this.pgBackRestClient = pgBackRestClient;
        this.backupInfoDetailsFactory = backupInfoDetailsFactory;
    }

    @Override
    public Future<AdbmGrpcResponse> execute(GetBackupInfoRequest request) {
        // The second map relies on this list having already been filled as a side effect of
        // processGetBackupInfoResponses in the first map.
        List<AdbmGrpcCommand> commands = new ArrayList<>();

        return getBackupInfo(request)
                .map(getBackupInfoResponses -> processGetBackupInfoResponses(getBackupInfoResponses, commands))
                .map(backupInfoResponse -> HandleResponseUtil.buildSuccessGrpcResponseWithCommands(
                        request.getHeaders(), JsonObject.mapFrom(backupInfoResponse).encode(), commands));
    }

    private Future<List<GetBackupInfoResponse>> getBackupInfo(GetBackupInfoRequest request) {
        // Maps each segment id to its backup set. A duplicate segment id makes toMap throw. A
        // stanza whose segment has no entry gets a null backup set from backupSetMap.get.
        Map<Integer, String> backupSetMap = request.getBackupInfoSetList().stream()
                .collect(Collectors.toMap(BackupInfoSet::getSegmentId, BackupInfoSet::getBackupSet));

        // Each stanza's call is composed onto the previous future, so the calls run strictly in
        // stanza order and a failure skips the remaining stanzas. With no stanzas, the result is
        // an empty list, which then passes the OK check and gives an empty detail list.
        Future<List<GetBackupInfoResponse>> lastFuture = Future.succeededFuture(new ArrayList<>());
        for (GetBackupInfoStanza stanza : request.getStanzaList()) {
            // The timeline id is parsed from the stanza name by Utils.getTimelineIdFromStanza.
            val getBackupInfoRequest = new io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest(
                    request.getHeaders().getOperationId(),
                    OPERATION,
                    new PgBackRestBackupConfig(Utils.getTimelineIdFromStanza(stanza.getName()),
                            stanza.getBackupConfigParam().getBackupConfigId(),
                            stanza.getBackupConfigParam().getRepoHash()),
                    new StanzaParam(stanza.getName(),
                            stanza.getSegmentId()),
                    stanza.getPrefix(),
                    backupSetMap.get(stanza.getSegmentId()));

            lastFuture = lastFuture.compose(getBackupInfoResponses ->
                    getBackupInfo(getBackupInfoRequest, getBackupInfoResponses));
        }

        return lastFuture;
    }

    private BackupInfoResponse processGetBackupInfoResponses(List<GetBackupInfoResponse> getBackupInfoResponses,
                                                             List<AdbmGrpcCommand> commands) {
        // allMatch is true for an empty list, so an empty request is treated as successful.
        boolean allGetInfoResponsesSuccess = getBackupInfoResponses.stream()
                .allMatch(r -> r.getStatus() == PgBackRestExecutorStatus.OK);
        if (allGetInfoResponsesSuccess) {
            commands.addAll(HandleResponseUtil.getCommands(getBackupInfoResponses));
            return getBackupInfoResponse(getBackupInfoResponses);
        } else {
            // The exception is thrown inside map, which turns it into a failed future rather than
            // letting it escape execute.
            throw HandleResponseUtil.getSegmentsException(getBackupInfoResponses);
        }
    }

    private BackupInfoResponse getBackupInfoResponse(List<GetBackupInfoResponse> getBackupInfoResponses) {
        List<BackupInfoDetail> backupInfoDtoList = backupInfoDetailsFactory.create(getBackupInfoResponses);
        // The host name is read from this instance's metadata under the HOST_NAME key.
        val segmentHostName = applicationInfoManager.getInfo().getMetadata()
                .get(InstanceMetadataType.HOST_NAME.getValue());

        return new BackupInfoResponse(segmentHostName, backupInfoDtoList);
    }

    private Future<List<GetBackupInfoResponse>> getBackupInfo(io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest request,
                                                              List<GetBackupInfoResponse> resList) {
        // Appends to the shared list and returns that same list, so every step of the chain adds
        // to one list.
        return futureExecutor.tryExecuteBlocking(() -> {
            val result = pgBackRestClient.info(request);
            resList.add(result);
            return resList;
        });
    }
}

/*
 * Cleans up pgBackRest backup data for a set of stanzas and reports the outcome as a gRPC
 * response. execute splits the requested stanzas by their delete flag. Stanzas marked for deletion
 * go through a stop, stanza-delete, start and create-stanza sequence, and the others have each
 * listed backup expired one at a time. Both groups run in one Future chain that passes a single
 * shared response list along, deletions first, with each pgBackRest call wrapped by
 * FutureExecutor. HandleResponseUtil turns the collected responses into gRPC commands, and a
 * failed step future fails the whole request.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CleanUpStanza;
import ADBM.agent.CleanupBackupRequest;
import ADBM.agent.SegmentBackup;
import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CreateStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.ResumeBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StanzaDeleteRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.BaseResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CleanupBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.agent.service.operation.CleanupBackupService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;
import io.vertx.core.Promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("cleanupBackupService")
public class CleanupBackupServiceImpl implements CleanupBackupService {
    private static final Logger log = LoggerFactory.getLogger(CleanupBackupServiceImpl.class);

    /**
     * Wraps each blocking pgBackRest client call in a future so the calls can be chained.
     */
    private final FutureExecutor  futureExecutor;
    private final PgBackRestClient pgBackRestClient;
    /**
     * Operation name stamped on every expire request; the delete steps get the same name from
     * AgentOperation directly.
     */
    private static final String OPERATION = AgentOperation.CLEANUP_BACKUP.getName();

    @Override
    public Future<AdbmGrpcResponse> execute(CleanupBackupRequest request) {
        return Future.future(promise -> {
            // One mutable list collects every response; each step appends to it and hands it on,
            // so nothing needs merging at the end.
            List<CleanupBackupResponse> allResponses = new ArrayList<>();
            // Starting from a succeeded future lets each group be appended to the chain
            // unconditionally; with no stanzas at all, processExpireResponses receives the empty
            // list.
            Future<List<CleanupBackupResponse>> lastFuture = Future.succeededFuture(allResponses);

            // Collected into a set, so stanzas are processed in the set's iteration order, not the
            // request order.
            Set<CleanUpStanza> deleteStanzaCollection = request.getStanzaList()
                    .stream()
                    .filter(CleanUpStanza::getNeedDelete)
                    .collect(Collectors.toSet());
            if(!deleteStanzaCollection.isEmpty()) {
                lastFuture = lastFuture.compose(responses -> startDelete(request, deleteStanzaCollection, responses));
            }

            Set<CleanUpStanza> expireStanzaCollection = request.getStanzaList()
                    .stream()
                    .filter(stanza -> !stanza.getNeedDelete())
                    .collect(Collectors.toSet());
            if (!expireStanzaCollection.isEmpty()){
                // Backups are grouped by segment name so each stanza can fetch its own backups by
                // its name; e.g. backups for seg0 and seg1 become two map entries.
                Map<String, List<SegmentBackup>> stanzaBackupMap = request.getSegmentBackupList().stream()
                        .collect(Collectors.groupingBy(SegmentBackup::getSegmentName, Collectors.toList()));
                // Composed after deletion, so expiry starts only once every deletion step has
                // finished, and not at all if one of them failed.
                lastFuture = lastFuture.compose(responses -> startExpire(request, expireStanzaCollection,
                                                                stanzaBackupMap, responses));
            }

            // A failure anywhere in the chain, including response processing, ends in onFailure
            // and fails the request with the original error.
            lastFuture
                    .compose(this::processExpireResponses)
                    .onSuccess(result -> {
                        log.info("CleanupBackup action finished with success");
                        promise.complete(HandleResponseUtil.buildSuccessGrpcResponseWithCommands(request.getHeaders(), result));
                    })
                    .onFailure(error -> {
                        log.error("CleanupBackup action failed: " + error.getMessage(), error);
                        promise.fail(error);
                    });
        });
    }

    private Future<List<CleanupBackupResponse>> startExpire(CleanupBackupRequest request,
                                                Collection<CleanUpStanza> stanzas,
                                                Map<String, List<SegmentBackup>> stanzaBackupMap,
                                                List<CleanupBackupResponse> allResponses){
        // Builds one sequential chain of expire calls, one per backup name. E.g. a stanza with two
        // SegmentBackup entries of three names each adds six calls, each waiting for the previous
        // one; a stanza with no matching backups adds none.
        Future<List<CleanupBackupResponse>> lastFuture = Future.succeededFuture(allResponses);

        for (CleanUpStanza stanza : stanzas){
            // A missing map entry means no backups were listed for this stanza, and it is treated
            // as an empty list instead of null.
            List<SegmentBackup> segmentBackups = Optional.ofNullable(stanzaBackupMap.get(stanza.getName()))
                    .orElse(Collections.emptyList());
            for (SegmentBackup segmentBackup: segmentBackups){
                for (String backupName : segmentBackup.getBackupNameList()){
                    // The name in StanzaParam comes from the segment backup, which equals the
                    // stanza name through the grouping key; the backup config and segment id come
                    // from the stanza.
                    io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest cleanupBackupRequest =
                            new io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest(
                                    request.getHeaders().getOperationId(),
                                    OPERATION,
                                    new PgBackRestBackupConfig(stanza.getTimelineId(),
                                            stanza.getBackupConfigParam().getBackupConfigId(),
                                            stanza.getBackupConfigParam().getRepoHash()),
                                    new StanzaParam(segmentBackup.getSegmentName(), stanza.getSegmentId()),
                                    backupName);

                    // The request is built before compose, so each lambda captures its own backup
                    // name.
                    lastFuture = lastFuture.compose(responses -> expire(cleanupBackupRequest, responses));
                }
            }
        }
        return lastFuture;
    }

    private Future<List<CleanupBackupResponse>> expire(io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest cleanupBackupRequest,
                                                        List<CleanupBackupResponse> resList){
        // The list is appended to inside the blocking task in sequence: each expire is composed
        // after the previous one completes, so only one task touches the list at a time.
        return futureExecutor.tryExecuteBlocking(() -> {
            CleanupBackupResponse result = pgBackRestClient.expire(cleanupBackupRequest);
            resList.add(result);
            return resList;
        });
    }

    private Future<List<AdbmGrpcCommand>> processExpireResponses(List<CleanupBackupResponse> allResponses){
        // The list holds the responses of both deletions and expiries, not only expiries.
        log.info("Cleanup allStanzaResponses: {}", allResponses);
        return HandleResponseUtil.processResponses(allResponses,
                PgBackRestCommandType.CLEANUP_BACKUP.getCommand());
    }

    private Future<List<CleanupBackupResponse>> startDelete(CleanupBackupRequest request,
                                                            Collection<CleanUpStanza> stanzas,
                                                            List<CleanupBackupResponse> allResponses){
        // Deletes stanzas one after another; each deletion receives the list as the previous one
        // left it.
        Future<List<CleanupBackupResponse>> lastFuture = Future.succeededFuture(allResponses);

        for (CleanUpStanza stanza : stanzas){
            lastFuture = lastFuture.compose(responses -> stanzaDelete(request, stanza, responses));
        }
        return lastFuture;
    }

    private Future<List<CleanupBackupResponse>> stanzaDelete(CleanupBackupRequest request,
                                                            CleanUpStanza stanza,
                                                            List<CleanupBackupResponse> resList){
        // Collapses the multi-step outcome into one response: OK carries no error, and any other
        // status becomes ERROR with the step's error; in both cases the commands are kept.
        return futureExecutor.tryExecuteBlocking(() -> {
            BaseResponse response = getStanzaDeleteResponse(request, stanza);
            CleanupBackupResponse result = PgBackRestExecutorStatus.OK.equals(response.getStatus())
                    ? new CleanupBackupResponse(new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                                    PgBackRestExecutorStatus.OK, "", null, response.getCommands())
                    : new CleanupBackupResponse(new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                                    PgBackRestExecutorStatus.ERROR, "", response.getError(), response.getCommands());
            resList.add(result);
            return resList;
        });
    }

    // Stops, deletes, resumes and recreates the stanza in turn; the first non-OK step's response is returned.
    private BaseResponse getStanzaDeleteResponse(CleanupBackupRequest request,
                                                CleanUpStanza stanza) {
        // The four steps are built as functions so the loop below can run them in order and stop
        // at the first non-OK status. The stop step takes the stanza name from its argument and
        // the others from the captured stanza, which are the same object here.
        List<Function<CleanUpStanza, BaseResponse>> functions = Arrays.asList(
                cleanUpStanza ->
                        pgBackRestClient.stop(new TerminateRequest(request.getHeaders().getOperationId(),
                                AgentOperation.CLEANUP_BACKUP.getName(),
                                new PgBackRestBackupConfig(stanza.getTimelineId(),
                                        stanza.getBackupConfigParam().getBackupConfigId(),
                                        stanza.getBackupConfigParam().getRepoHash()),
                                new StanzaParam(cleanUpStanza.getName(), cleanUpStanza.getSegmentId()), true)),

                cleanUpStanza ->
                        pgBackRestClient.stanzaDelete(new StanzaDeleteRequest(request.getHeaders().getOperationId(),
                                AgentOperation.CLEANUP_BACKUP.getName(),
                                new PgBackRestBackupConfig(stanza.getTimelineId(),
                                        stanza.getBackupConfigParam().getBackupConfigId(),
                                        stanza.getBackupConfigParam().getRepoHash()),
                                new StanzaParam(stanza.getName(), stanza.getSegmentId()))),

                cleanUpStanza ->
                        pgBackRestClient.start(new ResumeBackupRequest(request.getHeaders().getOperationId(),
                                AgentOperation.CLEANUP_BACKUP.getName(),
                                new PgBackRestBackupConfig(stanza.getTimelineId(),
                                        stanza.getBackupConfigParam().getBackupConfigId(),
                                        stanza.getBackupConfigParam().getRepoHash()),
                                new StanzaParam(stanza.getName(), stanza.getSegmentId()))),

                cleanUpStanza ->
                        pgBackRestClient.createStanza(new CreateStanzaRequest(request.getHeaders().getOperationId(),
                                AgentOperation.CLEANUP_BACKUP.getName(),
                                new PgBackRestBackupConfig(stanza.getTimelineId(),
                                        stanza.getBackupConfigParam().getBackupConfigId(),
                                        stanza.getBackupConfigParam().getRepoHash()),
                                new StanzaParam(stanza.getName(), stanza.getSegmentId())))
        );

        // Commands of successful steps build up here; when a step fails only that step's response
        // is returned, so the earlier steps' commands are left out.
        List<String> commands = new ArrayList<>();
        for (Function<CleanUpStanza, BaseResponse> function : functions){
            BaseResponse response = function.apply(stanza);
            if (!PgBackRestExecutorStatus.OK.equals(response.getStatus())){
                return response;
            }else{
                commands.addAll(response.getCommands());
            }
        }

        // All four steps returned OK; e.g. steps returning 1, 2, 1 and 1 commands give one OK
        // response with those five commands in step order.
        return new BaseResponse(new StanzaParam(stanza.getName(), stanza.getSegmentId()),
                PgBackRestExecutorStatus.OK, commands);
    }

    /**
     * Spring injects both collaborators through this constructor, as it is the only one.
     */
    public CleanupBackupServiceImpl(FutureExecutor futureExecutor, PgBackRestClient pgBackRestClient) {
        this.futureExecutor = futureExecutor;
        this.pgBackRestClient = pgBackRestClient;
    }
}

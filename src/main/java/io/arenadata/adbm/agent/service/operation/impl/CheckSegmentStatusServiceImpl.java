/*
 * Inspects a Greenplum cluster through rows of gp_segment_configuration and checks that primary
 * segments really accept connections before a segment recovery. The mirror and standby presence
 * checks read the configuration once through AdbClusterDao and scan it in memory. startWait asks
 * pg_settings over SQL for the FTS mirror grace period and arms a Vert.x timer for that many
 * seconds, falling back to the configured default. checkStatus starts a pg_isready probe through
 * the bash executor for every primary at once, then fails with a list of each primary whose probe
 * did not report success. Each public method returns a Future completed from callbacks, so no call
 * blocks while waiting.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.EmptyRequest;

import io.arenadata.adbm.agent.configuration.properties.AdbmAgentProperties;
import io.arenadata.adbm.agent.dao.adb.AdbClusterDao;
import io.arenadata.adbm.agent.dao.adb.model.SegmentConfigurationEntity;
import io.arenadata.adbm.agent.dto.CheckSegmentStatusResult;
import io.arenadata.adbm.agent.service.operation.CheckSegmentStatusService;
import io.arenadata.adbm.agent.utils.ProcessUtil;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CheckSegmentStatusServiceImpl implements CheckSegmentStatusService {
    private static final Logger log = LoggerFactory.getLogger(CheckSegmentStatusServiceImpl.class);
    /**
     * Converts the wait in seconds to the milliseconds Vertx.setTimer expects; because it is long,
     * it also widens the product so waitTimeSec * 1000 cannot overflow int.
     */
    private static final long MILLISECONDS_IN_SECOND = 1000L;
    private final Vertx vertx;
    private final BashCommandExecutor bashCommandExecutor;
    private final SqlCommandExecutor sqlCommandExecutor;
    private final AdbClusterDao adbClusterDao;
    /**
     * Fallback wait in seconds from agent properties, used whenever the grace period cannot be
     * read from pg_settings.
     */
    private final int defaultWaitTime;

    public CheckSegmentStatusServiceImpl(BashCommandExecutor bashCommandExecutor,
                                         SqlCommandExecutor sqlCommandExecutor,
                                         AdbClusterDao adbClusterDao,
                                         @Qualifier("coreVertx") Vertx vertx,
                                         AdbmAgentProperties adbmAgentProperties) {
        this.bashCommandExecutor = bashCommandExecutor;
        this.sqlCommandExecutor = sqlCommandExecutor;
        this.adbClusterDao = adbClusterDao;
        this.vertx = vertx;
        this.defaultWaitTime = adbmAgentProperties.getWaitTimeBeforeRecoverSeg();
    }

    @Override
    public Future<Boolean> isMirrorPresent() {
        // Reads the whole segment table and reduces it to yes or no; a DAO failure is logged and
        // turned into a failed future that carries only the formatted message, not the original
        // exception.
        return Future.future(promise -> adbClusterDao.getSegmentConfiguration()
                .onSuccess(segmentConfigurations -> promise.complete(isMirrorPresent(segmentConfigurations)))
                .onFailure(error -> {
                    String errMsg = String.format(
                            "Cannot get information about mirror segments from gp_segment_configuration table: %s",
                            error.getMessage()
                    );
                    log.error(errMsg, error);
                    promise.fail(errMsg);
                }));
    }

    @Override
    public Future<Void> startWait(EmptyRequest request) {
        // The SQL request reuses the caller's headers, so the query is sent with the same request
        // context.
        CommandRequest waitTimeCommandRequest = getWaitTimeRequest(request);
        // getWaitTime already completes with defaultWaitTime on SQL errors or unparsable results,
        // so this onFailure fallback only matters if something escapes those handlers, for example
        // execute throwing inside the future's handler.
        return Future.future(promise -> getWaitTime(waitTimeCommandRequest)
                .onSuccess(waitTimeSec -> startWait(waitTimeSec, promise))
                .onFailure(error -> startWait(defaultWaitTime, promise)));
    }

    @Override
    public Future<Boolean> isStandbyPresent() {
        // Same pattern as isMirrorPresent, but it looks for the master-level standby row instead
        // of content mirrors.
        return Future.future(promise -> adbClusterDao.getSegmentConfiguration()
                .onSuccess(segmentConfigurations -> promise.complete(isStandbyPresent(segmentConfigurations)))
                .onFailure(error -> {
                    String errMsg = String.format(
                            "Cannot get information about standby master server from gp_segment_configuration table: %s",
                            error.getMessage()
                    );
                    log.error(errMsg, error);
                    promise.fail(errMsg);
                }));
    }

    @Override
    public Future<Void> checkStatus(EmptyRequest request) {
        // Three outcomes: a DAO failure fails with a formatted message, a probe failure fails with
        // the error from CompositeFuture, and otherwise the future completes only when no primary
        // is left in the not-synced list. For example, with primaries A and B where B's pg_isready
        // prints 2, the future fails and the message lists B's result.
        return Future.future(promise -> adbClusterDao.getSegmentConfiguration()
                .onSuccess(segments -> getSegmentStatuses(request, getPrimarySegments(segments))
                        .map(this::getNotSyncedSegments)
                        .onSuccess(notSyncedSegments -> {
                            if (notSyncedSegments.isEmpty()) {
                                log.debug("All primary segments are synced with gp_segment_configuration");
                                promise.complete();
                            } else {
                                String message = String.format(
                                        "Some primary segments are not synced with gp_segment_configuration: %s",
                                        notSyncedSegments);
                                log.error(message);
                                promise.fail(message);
                            }
                        })
                        .onFailure(error -> {
                            log.error(error.getMessage());
                            promise.fail(error);
                        }))
                .onFailure(error -> {
                    String message = String.format("Failed to get segments from gp_segment_configuration: %s",
                            error.getMessage());
                    log.error(message, error);
                    promise.fail(message);
                }));
    }

    private boolean isMirrorPresent(List<SegmentConfigurationEntity> segmentConfigurations) {
        // Only content segments count here: rows with segment id -1 belong to the master level,
        // where a preferred mirror is the standby checked by isStandbyPresent. Role letters are
        // compared case-insensitively.
        return segmentConfigurations.stream()
                .anyMatch(segmentConfiguration -> segmentConfiguration.getSegmentId() > -1 &&
                        "m".equalsIgnoreCase(segmentConfiguration.getPreferredRole()));
    }

    private CommandRequest getWaitTimeRequest(EmptyRequest request) {
        // One-row aggregate query; a missing setting gives a NULL sum, which getWaitTimeValue
        // turns into the default through its catch.
        return CommandRequest.newBuilder()
                .setHeaders(request.getHeaders())
                .addCommand("SELECT sum(setting::int) as setting FROM pg_settings WHERE name = 'gp_fts_mark_mirror_down_grace_period'")
                .build();
    }

    private Future<Integer> getWaitTime(CommandRequest waitTimeCommandRequest) {
        // On an SQL error the error is logged and the default is used instead, so callers receive
        // a number on both branches.
        return Future.future(promise ->
                sqlCommandExecutor.execute(waitTimeCommandRequest)
                        .onSuccess(result -> promise.complete(getWaitTimeValue(result)))
                        .onFailure(error -> {
                            String errMsg = String.format(
                                    "Cannot get sum of 'gp_fts_mark_mirror_down_grace_period' and " +
                                            "'gp_fts_probe_interval' value. Use default value %d. Error: %s",
                                    defaultWaitTime, error.getMessage()
                            );
                            log.error(errMsg, error);
                            promise.complete(defaultWaitTime);
                        }));
    }

    private Integer getWaitTimeValue(JsonObject result) {
        try {
            // Expects rows as an array of arrays of column objects; flattens them, reads the first
            // 'setting' value and parses it. E.g. rows [[{"setting":"120"}]] give 120, and an
            // empty rows array gives the default; a null or non-numeric setting, or a row of
            // another shape, throws and is caught below, which also gives the default.
            return result.getJsonArray("rows").stream()
                    .flatMap(row -> ((JsonArray) row).stream())
                    .map(JsonObject.class::cast)
                    .map(row -> row.getString("setting"))
                    .map(Integer::parseInt)
                    .findFirst()
                    .orElseGet(() -> {
                        log.warn("Didn't find 'gp_fts_mark_mirror_down_grace_period' or 'gp_fts_probe_interval' " +
                                "values. Use default value: {}", defaultWaitTime);
                        return defaultWaitTime;
                    });
        } catch (Exception e) {
            String errMsg = String.format(
                    "Failed to get sum of 'gp_fts_mark_mirror_down_grace_period' and " +
                            "'gp_fts_probe_interval' value. Use default value %d. Error: %s",
                    defaultWaitTime, e.getMessage());
            log.error(errMsg, e);
            return defaultWaitTime;
        }
    }

    private void startWait(int waitTimeSec, Promise<Void> promise){
        log.debug("Start waiting {} seconds to be sure that segments have been synced with gp_segment_configuration",
                waitTimeSec);
        // Completes the promise from the timer callback, so startWait's future resolves only after
        // the delay; e.g. 120 seconds becomes a 120000 ms timer.
        vertx.setTimer(waitTimeSec * MILLISECONDS_IN_SECOND, timerId -> promise.complete());
    }

    private List<SegmentConfigurationEntity> getPrimarySegments(List<SegmentConfigurationEntity> segmentConfigurations) {
        // Selects by current role, not preferred role, so a mirror that has taken over as primary
        // is probed too.
        return segmentConfigurations.stream()
                .filter(segmentConfiguration -> "p".equalsIgnoreCase(segmentConfiguration.getRole()))
                .collect(Collectors.toList());
    }

    private List<CheckSegmentStatusResult> getNotSyncedSegments(List<CheckSegmentStatusResult> results) {
        // Keeps the segments whose probe did not succeed; an empty result means every primary
        // answered.
        return results.stream()
                .filter(segmentStatusResult -> !isReadyToRecover(segmentStatusResult))
                .collect(Collectors.toList());
    }

    private Future<List<CheckSegmentStatusResult>> getSegmentStatuses(EmptyRequest request,
                                                        List<SegmentConfigurationEntity> segments) {
        // Starts one bash probe per primary before waiting on any. CompositeFuture.join waits for
        // all of them to finish and fails if any failed, and an empty primary list succeeds at
        // once with an empty result. Each output is wrapped with the segment's ids, role and
        // status so the error message can name the segment.
        return CompositeFuture.join(segments.stream()
                .map(segment -> bashCommandExecutor.execute(createCheckStatusCommandRequest(request, segment))
                        .map(result -> new CheckSegmentStatusResult(segment.getDbId(), segment.getSegmentId(),
                                segment.getRole(), segment.getStatus(), result)))
                .collect(Collectors.toList()))
                .map(futureList -> futureList.<CheckSegmentStatusResult>list()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
    }

    private CommandRequest createCheckStatusCommandRequest(EmptyRequest request, SegmentConfigurationEntity segment) {
        return CommandRequest.newBuilder()
                .setHeaders(request.getHeaders())
                .addCommand(String.format("PGOPTIONS=\"-c gp_session_role=utility\" pg_isready " +
                                "-h %s -p %d -d postgres -q; echo $?",
                        segment.getHost(), segment.getPort()))
                .build();
    }

    private boolean isReadyToRecover(CheckSegmentStatusResult segmentResult) {
        try {
            // The pg_isready exit code alone decides readiness; the configuration status is only
            // logged.
            int exitCode = getExitCode(segmentResult.getResult());
            String status = segmentResult.getStatus();
            log.debug("Segment dbId: {}, Segment Id: {}, Role: {}, Status: {}, Exit code from pg_isready: {}",
                    segmentResult.getDbId(), segmentResult.getSegId(), segmentResult.getRole(), status, exitCode);
            return exitCode == ProcessUtil.SUCCESSFUL_EXIT_CODE;
        } catch (Exception e) {
            log.error("Failed to check whether the segments are ready for gprecoverseg" + e.getMessage(), e);
            return false;
        }
    }

    private int getExitCode(JsonObject result) {
        // Strips one trailing newline added by echo; e.g. "2\n" becomes 2, while surrounding
        // spaces or a carriage return would make parseInt throw.
        String exitCode = StringUtils.removeEnd(result.getString("out"), "\n");
        return Integer.parseInt(exitCode);
    }

    private boolean isStandbyPresent(List<SegmentConfigurationEntity> segmentConfigurations) {
        // Segment id -1 marks master-level rows, so a preferred-mirror row there means a standby
        // master is configured.
        return segmentConfigurations.stream()
                .anyMatch(segmentConfiguration -> segmentConfiguration.getSegmentId() == -1 &&
                        "m".equalsIgnoreCase(segmentConfiguration.getPreferredRole()));
    }
}

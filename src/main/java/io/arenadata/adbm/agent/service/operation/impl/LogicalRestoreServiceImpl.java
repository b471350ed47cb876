/*
 * Turns a logical restore request into a gprestore call on this agent and maps the outcome to a
 * gRPC response. execute starts the restore through futureExecutor. processResponse turns an OK
 * status into a success response that carries the executed commands; ERROR or any other status
 * becomes a failure. createGprestoreRequest copies the first stanza and the restore options into a
 * GprestoreRequest, and getPluginConfig decides whether the restore uses a storage plugin or a
 * plain repository path.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.LogicalRestoreRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.gpbackup.client.GpbackupClient;
import io.arenadata.adbm.agent.gpbackup.dto.request.GprestoreRequest;
import io.arenadata.adbm.agent.gpbackup.dto.response.GprestoreResponse;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandStatus;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.operation.DDboostPluginConfigService;
import io.arenadata.adbm.agent.service.operation.LogicalRestoreService;
import io.arenadata.adbm.agent.service.operation.S3PluginConfigService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.springframework.stereotype.Component;

@Component("logicalRestoreService")
@RequiredArgsConstructor
@Slf4j
public class LogicalRestoreServiceImpl implements LogicalRestoreService {
    private final FutureExecutor futureExecutor;
    private final GpbackupClient gpbackupClient;
    private final DDboostPluginConfigService dDboostPluginConfigService;
    private final S3PluginConfigService s3PluginConfigService;
    /**
     * Operation name stamped on every GprestoreRequest built here.
     */
    private static final String OPERATION = AgentOperation.LOGICAL_RESTORE.getName();

    @Override
    public Future<AdbmGrpcResponse> execute(LogicalRestoreRequest request) {
        // Exceptions thrown by processResponse fail the mapped future, so they reach onFailure
        // along with failures of the restore itself. Each one is rewrapped by
        // getMasterSegmentException using only its message.
        return Future.future(promise ->
            startRestore(request)
                .map(response -> processResponse(request, response))
                .onSuccess(promise::complete)
                .onFailure(fail -> promise.fail(HandleResponseUtil.getMasterSegmentException(fail.getMessage())))
        );
    }

    private Future<GprestoreResponse> startRestore(LogicalRestoreRequest request) {
        // The request is built inside the lambda handed to tryExecuteBlocking, so stanza checks
        // and plugin-config lookups run in the same task as gpbackupClient.restore.
        return futureExecutor.tryExecuteBlocking(() -> gpbackupClient.restore(createGprestoreRequest(request)));
    }

    private static AdbmGrpcResponse processResponse(LogicalRestoreRequest request, GprestoreResponse response) {
        // Only OK yields a response. ERROR becomes a host exception built from the gprestore
        // response, and any other status fails with UnsupportedOperationException naming it.
        if (response.getStatus() == LogicalBackupCommandStatus.OK) {
            return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), response.getCommands());
        } else if (response.getStatus() == LogicalBackupCommandStatus.ERROR) {
            throw HandleResponseUtil.getHostException(response);
        } else {
            throw new UnsupportedOperationException(String.format("Unknown logical backup command status %s", response.getStatus()));
        }
    }

    private GprestoreRequest createGprestoreRequest(LogicalRestoreRequest request) {
        // Only the first stanza supplies the segment id and data path. An empty stanza list fails
        // the build with IllegalArgumentException before gprestore is called.
        val stanza = request.getStanzaList().stream().findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Failed to get segmentId from stanza"));
        val config = request.getRestoreConfigParam();
        val pluginConfig = getPluginConfig(request);

        // Arguments are positional and must follow the GprestoreRequest constructor order. The
        // repository path is sent only when no plugin config was resolved, so the two are never
        // sent together. Optional protobuf fields go through their has-check, because unset fields
        // otherwise read as default values; null marks them as absent. Repeated lists and booleans
        // pass through as read.
        return new GprestoreRequest(
            request.getHeaders().getOperationId(),
            stanza.getSegmentId(),
            stanza.getDataPath(),
            OPERATION,
            LogicalBackupCommandType.GPRESTORE,
            request.getBackupName(),
            request.getRepoConfigParam().getRepoType(),
            (pluginConfig == null ? request.getRepoConfigParam().getRepoPath() : null),
            config.hasCopyQueueSize() ? config.getCopyQueueSize() : null,
            config.getIsCreateDb(),
            config.getExcludeSchemasList(),
            config.getExcludeTablesList(),
            config.hasExcludeSchemaFile() ? config.getExcludeSchemaFile() : null,
            config.hasExcludeTableFile() ? config.getExcludeTableFile() : null,
            config.getIncludeSchemasList(),
            config.getIncludeTablesList(),
            config.hasIncludeSchemaFile() ? config.getIncludeSchemaFile() : null,
            config.hasIncludeTableFile() ? config.getIncludeTableFile() : null,
            config.getIsTruncateTable(),
            config.hasRedirectSchema() ? config.getRedirectSchema() : null,
            config.getIsResizeCluster(),
            config.getIsDataOnly(),
            config.getIsMetadataOnly(),
            config.getIsIncremental(),
            config.hasJobs() ? config.getJobs() : null,
            config.getIsOnErrorContinue(),
            pluginConfig,
            config.hasRedirectDb() ? config.getRedirectDb() : null,
            config.getIsWithGlobals(),
            config.getIsWithStats(),
            config.getIsRunAnalyze());
    }

    /**
     * An explicit pluginConfig in the restore options wins. Otherwise a dds or s3 repository maps
     * to the absolute path of the config file its service keeps for repoConfigId. Any other
     * repository type gets null, which makes createGprestoreRequest send the repository path
     * instead. For example, an s3 repository without an explicit value gets the s3 config path and
     * no repo path.
     */
    private String getPluginConfig(LogicalRestoreRequest request) {
        val repoConfigParam = request.getRepoConfigParam();

        if (request.getRestoreConfigParam().hasPluginConfig()) {
            return request.getRestoreConfigParam().getPluginConfig();
        }
        switch (repoConfigParam.getRepoType()) {
            case dds:
                return dDboostPluginConfigService.getPluginConfigPath(repoConfigParam.getRepoConfigId())
                    .toAbsolutePath().toString();
            case s3:
                return s3PluginConfigService.getPluginConfigPath(repoConfigParam.getRepoConfigId())
                        .toAbsolutePath().toString();
            default:
                return null;
        }
    }
}

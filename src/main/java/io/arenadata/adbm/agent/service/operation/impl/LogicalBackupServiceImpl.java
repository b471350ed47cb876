/*
 * Runs one gpbackup backup for a request and converts the client's result into a gRPC response. A
 * GpbackupRequest is built from the first stanza, the backup config and a resolved plugin config
 * path, and the client call runs on a blocking thread. An OK status gives a success response and
 * an ERROR status gives a failed response; both carry a JSON body with the backup name, version
 * and report. An exception, including one for an unknown status, fails the future with a master
 * segment exception.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.LogicalBackupRequest;
import ADBM.agent.LogicalRepoConfigParameter;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.gpbackup.client.GpbackupClient;
import io.arenadata.adbm.agent.gpbackup.dto.request.GpbackupRequest;
import io.arenadata.adbm.agent.gpbackup.dto.response.GpbackupResponse;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandStatus;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.operation.DDboostPluginConfigService;
import io.arenadata.adbm.agent.service.operation.LogicalBackupService;
import io.arenadata.adbm.agent.service.operation.S3PluginConfigService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.model.response.GpbackupInfo;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;
import io.vertx.core.json.Json;

import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.springframework.stereotype.Component;

@Slf4j
@Component("logicalBackupService")
public class LogicalBackupServiceImpl implements LogicalBackupService {
    private final FutureExecutor futureExecutor;
    private final GpbackupClient gpbackupClient;
    private final DDboostPluginConfigService dDboostPluginConfigService;
    private final S3PluginConfigService s3PluginConfigService;
    private static final String OPERATION = AgentOperation.LOGICAL_BACKUP.getName();

    @Override
    public Future<AdbmGrpcResponse> execute(LogicalBackupRequest request) {
        // A gpbackup ERROR status still completes the promise, carrying a failed response. Only
        // exceptions reach onFailure, and only their message is passed on.
        return Future.future(promise -> startBackup(request)
                .map(response -> processResponse(request, response))
                .onSuccess(promise::complete)
                .onFailure(t -> promise.fail(HandleResponseUtil
                        .getMasterSegmentException(t.getMessage()))));
    }

    private Future<GpbackupResponse> startBackup(LogicalBackupRequest request) {
        // The request is built inside the blocking lambda. As a result, an empty stanza list or a
        // plugin path lookup error fails the returned future instead of throwing from execute.
        return futureExecutor.tryExecuteBlocking(() -> gpbackupClient.backup(createGpbackupRequest(request)));
    }

    private static AdbmGrpcResponse processResponse(LogicalBackupRequest request, GpbackupResponse response) {
        // The commands reported by the client are passed on in both the OK and ERROR responses.
        if (response.getStatus() == LogicalBackupCommandStatus.OK) {
            return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(),
                    createGpbackupJsonBody(response), response.getCommands());
        }
        if (response.getStatus() == LogicalBackupCommandStatus.ERROR) {
            return HandleResponseUtil.buildFailedGrpcResponse(request.getHeaders(),
                    createGpbackupJsonBody(response), response.getError(), response.getCommands());
        }
        // Any status other than OK or ERROR is rejected. Because this throws inside map, execute
        // turns it into a master segment exception.
        throw new UnsupportedOperationException(String.format("Unknown logical backup command status %s",
                response.getStatus()));
    }

    private static String createGpbackupJsonBody(GpbackupResponse response) {
        // The JSON body holds the backup name, version and report, and has the same shape for
        // success and failure.
        return Json.encode(new GpbackupInfo(response.getBackupName(),
                response.getVersion(), response.getReport()));
    }

    private GpbackupRequest createGpbackupRequest(LogicalBackupRequest request) {
        // Only the first stanza supplies the segment id and data path; any further stanzas are
        // ignored.
        val stanza = request.getStanzaList().stream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Failed to get segmentId from stanza"));

        val config = request.getBackupConfigParam();

        val pluginConfig = getPluginConfig(request);

        // The repo path is sent only when no plugin config path was resolved. Optional config
        // fields use their has-checks so that unset values are passed as null rather than as
        // protobuf defaults such as 0 or an empty string. For example, a config without jobs sends
        // null for jobs, not 0.
        return new GpbackupRequest(request.getHeaders().getOperationId(),
                stanza.getSegmentId(),
                stanza.getDataPath(),
                OPERATION,
                LogicalBackupCommandType.GPBACKUP,
                request.getDbName(),
                request.getRepoConfigParam().getRepoType(),
                pluginConfig == null ? request.getRepoConfigParam().getRepoPath() : null,
                config.getIsDataOnly(),
                config.getIdDebug(),
                config.getExcludeSchemasList(),
                config.getExcludeTablesList(),
                config.hasExcludeSchemaFile() ? config.getExcludeSchemaFile() : null,
                config.hasExcludeTableFile() ? config.getExcludeTableFile() : null,
                config.getIncludeSchemasList(),
                config.getIncludeTablesList(),
                config.hasIncludeSchemaFile() ? config.getIncludeSchemaFile() : null,
                config.hasIncludeTableFile() ? config.getIncludeTableFile() : null,
                config.getIsIncremental(),
                config.getIsWithoutGlobals(),
                config.hasCompressionLevel() ? config.getCompressionLevel() : null,
                config.hasCompressionType() ? config.getCompressionType().name() : null,
                config.hasCopyQueueSize() ? config.getCopyQueueSize() : null,
                config.hasJobs() ? config.getJobs() : null,
                config.getIsLeafPartitionData(),
                config.getIsMetadataOnly(),
                config.getIsNoCompression(),
                config.getIsNoInherits(),
                config.getIsNoHistory(),
                pluginConfig,
                config.getIsSingleDataFile(),
                config.getIsWithStats());
    }

    private String getPluginConfig(LogicalBackupRequest request) {
        LogicalRepoConfigParameter repoConfigParam = request.getRepoConfigParam();

        // A plugin config given in the backup config takes precedence over one derived from the
        // repo config id.
        if (request.getBackupConfigParam().hasPluginConfig())
            return request.getBackupConfigParam().getPluginConfig();

        // For dds and s3 repos, the repo config id is mapped to an absolute config file path.
        // Other repo types get null, which makes createGpbackupRequest send the repo path instead.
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

    public LogicalBackupServiceImpl(FutureExecutor futureExecutor, GpbackupClient gpbackupClient,
                                    DDboostPluginConfigService dDboostPluginConfigService,
                                    S3PluginConfigService s3PluginConfigService) {
        this.futureExecutor = futureExecutor;
        this.gpbackupClient = gpbackupClient;
        this.dDboostPluginConfigService = dDboostPluginConfigService;
        this.s3PluginConfigService = s3PluginConfigService;
    }
}

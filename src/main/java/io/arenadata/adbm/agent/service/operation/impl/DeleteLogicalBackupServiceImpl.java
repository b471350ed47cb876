/*
 * Deletes logical backups in two ordered stages. First, if the request targets the primary
 * dispatcher segment, it removes the backup names from the gpbackup history store through the DAO.
 * Then, on a blocking worker, it deletes the local gpbackup directory for every pair of backup and
 * stanza. For the dispatcher stanza it also removes the copy held by the S3 or DD Boost plugin.
 * The directory stage runs only after the metadata stage succeeds, and a failure in either stage
 * is reported as a master segment exception.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.DeleteLogicalBackupInfo;
import ADBM.agent.DeleteLogicalBackupRequest;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.dao.sqlite.GpbackupSQLiteDao;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupService;
import io.arenadata.adbm.agent.service.operation.DDboostPluginConfigService;
import io.arenadata.adbm.agent.service.operation.DeleteLogicalBackupService;
import io.arenadata.adbm.agent.service.operation.S3PluginConfigService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.codehaus.plexus.util.FileUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component("deleteLogicalBackupService")
public class DeleteLogicalBackupServiceImpl implements DeleteLogicalBackupService {
    private final FutureExecutor futureExecutor;
    private final GpbackupSQLiteDao gpbackupDao;
    private final GpbackupService gpbackupService;
    private final DDboostPluginConfigService dDboostPluginConfigService;
    private final S3PluginConfigService s3PluginConfigService;

    @Override
    public Future<AdbmGrpcResponse> execute(DeleteLogicalBackupRequest request) {
        // The compose makes directory deletion wait for the metadata deletion, so a DAO failure
        // leaves every directory in place. Only the failure message is passed to
        // getMasterSegmentException. The success text always names the history database, even when
        // the metadata stage was skipped.
        return Future.future(promise -> deleteMetadataOnMasterSegment(request)
                .compose(ar -> deleteBackupDirs(request.getStanzaList(), request.getBackupsInfoList()))
                .map(ar -> HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(),
                        String.format("delete logical backups from %s", "gpbackup_history.db")))
                .onSuccess(promise::complete)
                .onFailure(throwable -> promise.fail(HandleResponseUtil.getMasterSegmentException(throwable.getMessage()))));
    }

    public Future<Void> deleteMetadataOnMasterSegment(DeleteLogicalBackupRequest request) {
        // The history store is only touched when some stanza is the dispatcher segment with role
        // "p". Otherwise a succeeded future is returned and the DAO is never called.
        val isMasterSegment = request.getStanzaList().stream()
                .anyMatch(s -> s.getSegmentId() == HandleResponseUtil.DISPATCHER_SEGMENT_ID && s.getRole().equals("p"));
        if (isMasterSegment) {
            // This wraps the DAO future so that its result is dropped and callers only see
            // completion or failure as a Future<Void>.
            return Future.future(promise -> gpbackupDao.delete(request.getBackupsInfoList().stream()
                    .map(DeleteLogicalBackupInfo::getBackupName)
                    .collect(Collectors.toList()))
                    .onSuccess(ar -> promise.complete())
                    .onFailure(promise::fail));
        }

        return Future.succeededFuture();
    }

    private Future<Void> deleteBackupDirs(Collection<Stanza> stanzas, List<DeleteLogicalBackupInfo> backupsInfoList) {
        // Loops over backups first, then stanzas, so 2 backups on 3 stanzas give 6 directory
        // deletions. A RuntimeException from one deletion stops the loops, so the remaining pairs
        // are not processed.
        return futureExecutor.tryExecuteBlocking(() ->
                backupsInfoList.forEach(backupInfo ->
                        stanzas.forEach(stanza ->
                                deleteBackupDirectory(stanza, backupInfo))));
    }

    private void deleteBackupDirectory(Stanza stanza, DeleteLogicalBackupInfo backupInfo) {
        // Plugin storage is cleaned only for the dispatcher stanza, and its role is not checked
        // here. Repo types other than s3 and dds fall through the switch. In every case the local
        // directory below is still deleted for every stanza, the dispatcher included.
        if (stanza.getSegmentId() == HandleResponseUtil.DISPATCHER_SEGMENT_ID) {
            switch (backupInfo.getRepoType()) {
                case s3:
                    // The path comes from the request if one is given; otherwise it is derived
                    // from the repo config id, as in getPluginConfigPath.
                    val pluginConfigPath = getPluginConfigPath(backupInfo);

                    val s3PluginConfig = s3PluginConfigService.getPluginConfig(pluginConfigPath);

                    log.info("Deleting backup {} from s3: {}/{}", backupInfo.getBackupName(),
                            s3PluginConfig.getOptions().getBucket(), s3PluginConfig.getOptions().getFolder());
                    gpbackupService.deletePluginBackup(s3PluginConfig, pluginConfigPath, backupInfo.getBackupName());
                    break;
                case dds:
                    val ddsPluginConfigPath = getPluginConfigPath(backupInfo);

                    val dDboostPluginConfig = dDboostPluginConfigService.getPluginConfig(ddsPluginConfigPath);

                    log.info("Deleting backup {} from dds: {}/{}", backupInfo.getBackupName(),
                            dDboostPluginConfig.getOptions().getStorageUnit(),
                            dDboostPluginConfig.getOptions().getDirectory());
                    gpbackupService.deletePluginBackup(dDboostPluginConfig, ddsPluginConfigPath, backupInfo.getBackupName());
                    break;
            }
        }

        // The local path is built from the stanza's segment id and data path plus the backup's
        // repo path and name.
        val gpbackupsPath = gpbackupService
                .getLocalBackupsPath(stanza.getSegmentId(), stanza.getDataPath(), backupInfo.getRepoPath(), backupInfo.getBackupName());
        log.info("Deleting gpbackup directory {}", gpbackupsPath);
        deleteDirectory(gpbackupsPath);
    }

    private void deleteDirectory(String gpbackupPath) {
        try {
            // The IOException is logged and rethrown unchecked, because this runs inside forEach
            // lambdas, which cannot throw checked exceptions. The unchecked exception then fails
            // the blocking task.
            FileUtils.deleteDirectory(gpbackupPath);
            log.info("Gpbackup directory {} was deleted successfully", gpbackupPath);
        } catch (IOException e) {
            val errMsg = String.format("Could not delete gpbackup directory %s", gpbackupPath);
            log.error(errMsg, e);
            throw new RuntimeException(errMsg, e);
        }
    }

    private String getPluginConfigPath(DeleteLogicalBackupInfo backupInfo) {
        // A plugin config given explicitly in the request takes precedence over the one derived
        // from the repo config. The default branch returns null, but this method is only called
        // for the s3 and dds cases.
        if (backupInfo.hasPluginConfig())
            return backupInfo.getPluginConfig();

        switch (backupInfo.getRepoType()) {
            case s3:
                return s3PluginConfigService.getPluginConfigPath(backupInfo.getRepoConfigId())
                        .toAbsolutePath().toString();
            case dds:
                return dDboostPluginConfigService.getPluginConfigPath(backupInfo.getRepoConfigId())
                        .toAbsolutePath().toString();
            default:
                return null;
        }
    }

    public DeleteLogicalBackupServiceImpl(FutureExecutor futureExecutor, GpbackupSQLiteDao gpbackupDao, GpbackupService gpbackupService, DDboostPluginConfigService dDboostPluginConfigService, S3PluginConfigService s3PluginConfigService) {
        this.futureExecutor = futureExecutor;
        this.gpbackupDao = gpbackupDao;
        this.gpbackupService = gpbackupService;
        this.dDboostPluginConfigService = dDboostPluginConfigService;
        this.s3PluginConfigService = s3PluginConfigService;
    }
}

/*
 * Creates pgBackRest backup config files for those backup configs in a request whose file is not
 * yet on disk, and adds a symbolic link for the actual backup config. The file work runs inside
 * futureExecutor.tryExecuteBlocking. Each created file and link is recorded as a text line in a
 * command list that is shared across the block. Once the block completes, that list goes into the
 * success response. Failures are logged with the request headers and passed on to the returned
 * future.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CreateBackupConfigFilesRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.CreateBackupPgBackRestConfigFileService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CreateBackupPgBackRestConfigFileServiceImpl implements CreateBackupPgBackRestConfigFileService {
    private static final Logger log = LoggerFactory.getLogger(CreateBackupPgBackRestConfigFileServiceImpl.class);
    private final PgBackRestConfigurationService configService;
    private final FutureExecutor futureExecutor;

    @Override
    public Future<AdbmGrpcResponse> execute(CreateBackupConfigFilesRequest request) {
        // Appended to from inside the blocking block and read only in onSuccess, after the block
        // has finished.
        List<String> commands = new ArrayList<>();
        return Future.<AdbmGrpcResponse>future(promise ->
                futureExecutor.tryExecuteBlocking(() -> {
                    // only config files that are missing on disk are created
                    request.getBackupConfigRequestsList().stream()
                            .filter(req -> {
                                Path configFilePath = configService.getConfigFilePath(req.getHeaders().getTimelineId(), req.getBackupConfigParam().getBackupConfigId());
                                // Existing files are left untouched, so repeating the same request
                                // creates nothing and returns an empty command list.
                                return Files.notExists(configFilePath);
                            })
                            .forEach(applyBackupConfigRequest -> {
                                // the symbolic link points to the actual backup config only
                                boolean needToCreateSymLink = applyBackupConfigRequest.getBackupConfigParam().getBackupConfigId() == request.getActualBackupConfigId();
                                log.debug("Starting creating missing pgbackrest.conf file for timelineId: {}, backupConfigId: {}, with creating symbolic link to file: {}",
                                        applyBackupConfigRequest.getHeaders().getTimelineId(), applyBackupConfigRequest.getBackupConfigParam().getBackupConfigId(), needToCreateSymLink);
                                // If creating a file throws, the stream stops there, and configs
                                // already written in this call stay on disk while the future
                                // fails.
                                String configFile = configService.createBackupConfigFile(applyBackupConfigRequest);
                                commands.add(String.format("create pgbackrest config: %s", configFile));
                                if (needToCreateSymLink) {
                                    String symLink = configService.createLinkToConfig(applyBackupConfigRequest.getHeaders().getTimelineId(), applyBackupConfigRequest.getBackupConfigParam().getBackupConfigId());
                                    commands.add(String.format("create symbolic link to pgbackrest config: %s", symLink));
                                }
                            });
                })
                        .onSuccess(result -> promise.complete(HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), commands)))
                        .onFailure(error -> {
                            // The error is logged here and then handed to promise.fail, so the
                            // caller receives the same exception.
                            log.error("Create pgbackrest.conf files action failed: " + error.getMessage() + "; request headers: " + request.getHeaders(), error);
                            promise.fail(error);
                        })
        );

    }
}

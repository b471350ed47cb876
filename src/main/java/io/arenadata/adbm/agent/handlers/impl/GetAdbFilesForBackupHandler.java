/*
 * Answers an event-bus request with the lists of database files to back up on the master, the
 * primary segments and the mirror segments; the message body is ignored. handle starts
 * getAdbFilesForBackup, which passes one task to FutureExecutor. If the file named by
 * DrProperties.getBackupFilesListFile exists, the task reads it as YAML into
 * DrBackupFilesProperties; otherwise it uses the defaults from DrProperties. Either source is
 * copied into a GetAdbConfigFilesForBackupResponse and sent back as JSON, and a failure is
 * answered with code 500.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.GetAdbConfigFilesForBackupResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.arenadata.adbm.agent.configuration.properties.DrBackupFilesProperties;
import io.arenadata.adbm.agent.configuration.properties.DrProperties;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.handlers.ServiceHandler;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class GetAdbFilesForBackupHandler implements ServiceHandler<String> {

    private static final Logger log = LoggerFactory.getLogger(GetAdbFilesForBackupHandler.class);

    private final DrProperties disasterRecoveryProperties;

    private final FutureExecutor futureExecutor;

    /**
     * Qualified as yamlMapper and used only to parse the backup files list.
     */
    private final ObjectMapper yamlMapper;

    public GetAdbFilesForBackupHandler(DrProperties disasterRecoveryProperties,
                                       FutureExecutor futureExecutor,
                                       @Qualifier("yamlMapper") ObjectMapper yamlMapper) {
        this.disasterRecoveryProperties = disasterRecoveryProperties;
        this.futureExecutor = futureExecutor;
        this.yamlMapper = yamlMapper;
    }

    @Override
    public void handle(Message<String> emptyRequest) {
        getAdbFilesForBackup()
                .onSuccess(res -> {
                    String message = ProtoUtil.protobufToJson(res);
                    log.debug("Got adb files for backup: {}", message);
                    emptyRequest.reply(message);
                })
                .onFailure(error -> {
                    log.error(error.getMessage(), error);
                    // getRootCauseMessage unwraps nested causes, so a read error that
                    // getDrBackupFilesProperties wrapped in RuntimeException is reported by the
                    // underlying exception's class and message.
                    emptyRequest.fail(500, ExceptionUtils.getRootCauseMessage(error));
                });
    }

    private Future<GetAdbConfigFilesForBackupResponse> getAdbFilesForBackup() {
        return futureExecutor
                .tryExecuteBlocking(() -> {
                    // The path is resolved and checked on each request, so a list file that is
                    // created, edited or removed changes the answer on the next call.
                    Path adbFilesListPath = Paths.get(disasterRecoveryProperties.getBackupFilesListFile());
                    if (Files.exists(adbFilesListPath)) {
                        return createResponse(getDrBackupFilesProperties(adbFilesListPath));
                    }
                    return createResponse(disasterRecoveryProperties.getDefaultFilesForBackup());
                });
    }

    private DrBackupFilesProperties getDrBackupFilesProperties(Path adbFilesListPath) {
        try (InputStream inputStream = Files.newInputStream(adbFilesListPath)) {
            return yamlMapper.readValue(inputStream, DrBackupFilesProperties.class);
        } catch (Exception e) {
            // Any I/O or YAML mapping error is logged with the path and rethrown unchecked, so it
            // leaves the blocking task by exception instead of yielding a response.
            log.error("Failed to read file: " + adbFilesListPath, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each of the three lists is copied in full, in order, into its matching repeated field; an
     * empty list leaves that field empty.
     */
    private GetAdbConfigFilesForBackupResponse createResponse(DrBackupFilesProperties drBackupFilesProperties) {
        return GetAdbConfigFilesForBackupResponse.newBuilder()
                .addAllOnMaster(drBackupFilesProperties.getOnMaster())
                .addAllOnPrimarySegments(drBackupFilesProperties.getOnPrimarySegments())
                .addAllOnMirrorSegments(drBackupFilesProperties.getOnMirrorSegments())
                .build();
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.GET_ADB_FILES_FOR_BACKUP;
    }
}

/*
 * Runs gpbackup and gprestore requests through the executor registered for each command type and
 * turns the raw result into typed responses. For a backup, the success output is scanned for the
 * backup timestamp and gpbackup version. On success these drive a report lookup whose method
 * depends on the repository type: S3 or DD Boost plugin config, or a local cifs or posix path.
 * Error responses carry exit code and error message. A null request, a missing executor or an
 * unknown status ends in an exception.
 */
package io.arenadata.adbm.agent.gpbackup.client.impl;

import io.arenadata.adbm.agent.dto.DDboostPluginConfig;
import io.arenadata.adbm.agent.dto.S3PluginConfig;
import io.arenadata.adbm.agent.gpbackup.client.GpbackupClient;
import io.arenadata.adbm.agent.gpbackup.dto.LogicalBackupError;
import io.arenadata.adbm.agent.gpbackup.dto.request.GpbackupRequest;
import io.arenadata.adbm.agent.gpbackup.dto.request.GprestoreRequest;
import io.arenadata.adbm.agent.gpbackup.dto.request.LogicalBackupRequest;
import io.arenadata.adbm.agent.gpbackup.dto.response.GpbackupResponse;
import io.arenadata.adbm.agent.gpbackup.dto.response.GprestoreResponse;
import io.arenadata.adbm.agent.gpbackup.dto.response.LogicalBackupResponse;
import io.arenadata.adbm.agent.gpbackup.executor.LogicalBackupExecutor;
import io.arenadata.adbm.agent.gpbackup.model.LogicalBackupCommandType;
import io.arenadata.adbm.agent.gpbackup.process.GpbackupService;
import io.arenadata.adbm.agent.service.operation.DDboostPluginConfigService;
import io.arenadata.adbm.agent.service.operation.S3PluginConfigService;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GpbackupClientImpl implements GpbackupClient {
    private static final Logger log = LoggerFactory.getLogger(GpbackupClientImpl.class);

    private final GpbackupService gpbackupService;
    /**
     * getExecutor searches this list in order, so the first executor with a matching command type
     * wins and later duplicates are never used.
     */
    private final List<LogicalBackupExecutor> executors;
    private final S3PluginConfigService s3PluginConfigService;
    private final DDboostPluginConfigService dDboostPluginConfigService;

    @Override
    public GpbackupResponse backup(GpbackupRequest request) {
        LogicalBackupResponse response = executeRequest(request, LogicalBackupCommandType.GPBACKUP);
        return getGpbackupResponse(request, response);
    }

    private GpbackupResponse getGpbackupResponse(GpbackupRequest request,
                                                 LogicalBackupResponse response) {
        // Only OK and ERROR are handled; any other status throws.
        switch (response.getStatus()) {
            case OK:
                // On success the output must be non-empty, or an IllegalStateException is thrown.
                // Name and version can still be null here if their marker lines were absent, and
                // the name is passed on to the report lookup.
                return getGpbackupInfo(response.getSuccessMessage())
                        .map(info ->
                                new GpbackupResponse(
                                        request.getSegmentId(),
                                        response.getStatus(),
                                        Collections.singletonList(response.getCommand()),
                                        info.backupName,
                                        info.version,
                                        getGpbackupReport(request, info)))
                        .orElseThrow(() -> new IllegalStateException("Gpbackup output message is empty"));
            case ERROR:
                // A failed run may still have printed a timestamp and version, so they are
                // attached when the output is non-empty. With empty output the error response
                // omits them.
                return getGpbackupInfo(response.getSuccessMessage())
                        .map(info ->
                                new GpbackupResponse(request.getSegmentId(),
                                        response.getStatus(),
                                        new LogicalBackupError(response.getExitCode(),
                                                response.getErrorMessage()),
                                        Collections.singletonList(response.getCommand()),
                                        info.backupName,
                                        info.version))
                        .orElse(new GpbackupResponse(request.getSegmentId(),
                            response.getStatus(),
                            new LogicalBackupError(response.getExitCode(),
                                response.getErrorMessage()),
                            Collections.singletonList(response.getCommand())));
            default:
                throw new IllegalArgumentException(String.format("Unknown logical backup command status %s",
                        response.getStatus()));
        }
    }

    private String getGpbackupReport(GpbackupRequest request,
                                     GpbackupInfo info) {
        // Plugin repositories parse the request's plugin config into a typed config and ask for a
        // plugin report. Other supported types build a local backup directory from segment id,
        // data dir, repo path and backup name.
        switch (request.getRepoType()) {
            case s3:
                final S3PluginConfig s3PluginConfig = s3PluginConfigService.getPluginConfig(request.getPluginConfig());
                return gpbackupService.getPluginBackupReport(s3PluginConfig, request.getPluginConfig(), info.getBackupName());
            case dds:
                final DDboostPluginConfig dDboostPluginConfig = dDboostPluginConfigService.getPluginConfig(request.getPluginConfig());
                return gpbackupService.getPluginBackupReport(dDboostPluginConfig, request.getPluginConfig(), info.getBackupName());
            // cifs falls through to posix, so both are read as local filesystem paths.
            case cifs:
            case posix:
                final String gpbackupPath = gpbackupService.getLocalBackupsPath(request.getSegmentId(), request.getDataDir(),
                        request.getRepoPath(), info.getBackupName());
                return gpbackupService.getBackupReport(gpbackupPath,
                        info.getBackupName());
            default:
                throw new UnsupportedOperationException("Getting gpbackup report for repo type " + request.getRepoType() + " not implemented");
        }
    }

    /**
     * Returns empty only for null or empty output. Otherwise it always returns info, with either
     * field null when its marker line is missing.
     */
    private Optional<GpbackupInfo> getGpbackupInfo(String message) {
        if (StringUtils.isEmpty(message)) {
            return Optional.empty();
        }
        String gpbackupName = null;
        String gpbackupVersion = null;
        try (Scanner scanner = new Scanner(message)) {
            while (scanner.hasNextLine()) {
                final String line = scanner.nextLine();
                // Keeps the text after the last space, so a line "Backup Timestamp = ABC" gives
                // "ABC". If the marker appears on several lines, the last one wins, and a trailing
                // space gives an empty string.
                if (line.contains("Backup Timestamp =")) {
                    gpbackupName = line.substring(line.lastIndexOf(' ') + 1);
                }
                if (line.contains("gpbackup version =")) {
                    // The version follows the same rule: the text after the last space on the last
                    // matching line.
                    gpbackupVersion = line.substring(line.lastIndexOf(' ') + 1);
                }
            }
        }
        return Optional.of(new GpbackupInfo(gpbackupName, gpbackupVersion));
    }

    @Override
    public GprestoreResponse restore(GprestoreRequest request) {
        LogicalBackupResponse response = executeRequest(request, LogicalBackupCommandType.GPRESTORE);
        return createGprestoreResponse(request, response);
    }

    private GprestoreResponse createGprestoreResponse(GprestoreRequest request,
                                                      LogicalBackupResponse response) {
        // Restore responses carry no parsed output, only segment id, status and command, plus exit
        // code and message on error.
        switch (response.getStatus()) {
            case OK:
                return new GprestoreResponse(
                        request.getSegmentId(),
                        response.getStatus(),
                        Collections.singletonList(response.getCommand()));
            case ERROR:
                return new GprestoreResponse(
                        request.getSegmentId(),
                        response.getStatus(),
                        new LogicalBackupError(response.getExitCode(),
                                response.getErrorMessage()),
                        Collections.singletonList(response.getCommand()));
            default:
                throw new IllegalArgumentException(String.format("Unknown logical restore command status %s",
                        response.getStatus()));
        }
    }

    /**
     * The exception is thrown for a null request before any executor is looked up. Because
     * Optional.map turns a null result into empty, it is also thrown when the executor returns
     * null.
     */
    private LogicalBackupResponse executeRequest(LogicalBackupRequest request, LogicalBackupCommandType commandType) {
        return Optional.ofNullable(request)
                .map(in -> getExecutor(commandType)
                        .execute(in))
                .orElseThrow(() -> new UnsupportedOperationException(String.format("Request to run command [ %s ] is null", commandType)));
    }

    private LogicalBackupExecutor getExecutor(LogicalBackupCommandType commandType) {
        // Throws UnsupportedOperationException when no executor reports this command type.
        return executors.stream().filter(it -> it.getCommandType() == commandType)
                .findFirst()
                .orElseThrow(() -> new UnsupportedOperationException(String.format("Logical backup executor for command [ %s ] is not supported", commandType)));
    }

    public GpbackupClientImpl(GpbackupService gpbackupService, List<LogicalBackupExecutor> executors, S3PluginConfigService s3PluginConfigService, DDboostPluginConfigService dDboostPluginConfigService) {
        this.gpbackupService = gpbackupService;
        this.executors = executors;
        this.s3PluginConfigService = s3PluginConfigService;
        this.dDboostPluginConfigService = dDboostPluginConfigService;
    }

    /**
     * Holds the backup timestamp, used as the backup name, and the gpbackup version parsed from
     * command output. Either may be null.
     */
    private static final class GpbackupInfo {
        private final String backupName;
        private final String version;

        public String getBackupName() {
            return backupName;
        }

        public String getVersion() {
            return version;
        }

        public GpbackupInfo(String backupName, String version) {
            this.backupName = backupName;
            this.version = version;
        }
    }
}

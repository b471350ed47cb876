/*
 * Copies ADB configuration files in both directions between each stanza's data directory and a
 * per-stanza folder beside the config file that PgBackRestConfigurationService locates. backup and
 * restore each run their loop as a blocking task on the FutureExecutor and complete the returned
 * Future with its outcome. For each stanza and listed file, both paths must stay inside their base
 * directories, and existing files are copied over any earlier copy. Each copy records a "copy src
 * dst" command or an error message under the segment id. getResponse turns those maps into a
 * success response, or a SegmentsException when any segment failed.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.BackupAdbConfigFilesRequest;
import ADBM.agent.RestoreAdbConfigFilesRequest;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.exception.SegmentsException;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.AdbConfigFilesService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;

@Service
public class AdbConfigFilesServiceImpl implements AdbConfigFilesService {
    private static final Logger log = LoggerFactory.getLogger(AdbConfigFilesServiceImpl.class);

    private final FutureExecutor futureExecutor;
    private final PgBackRestConfigurationService configService;

    public AdbConfigFilesServiceImpl(FutureExecutor futureExecutor,
                                     PgBackRestConfigurationService configService) {
        this.futureExecutor = futureExecutor;
        this.configService = configService;
    }

    @Override
    public Future<AdbmGrpcResponse> backup(BackupAdbConfigFilesRequest request) {
        return Future.future(promise ->
                futureExecutor.tryExecuteBlocking(() -> {
                    Path configFilePath = getConfigFilePath(request);
                    Map<Integer, List<String>> errorsMap = new HashMap<>();
                    Map<Integer, List<String>> commandsBySegmentId = new HashMap<>();

                    // Every file is tried for every stanza; a failure does not stop the rest, it
                    // only adds to errorsMap.
                    request.getStanzaList().forEach(stanza ->
                            request.getFilesList().forEach(file ->
                                    backupFile(configFilePath, errorsMap, stanza, file, commandsBySegmentId)));

                    return getResponse(errorsMap, request.getHeaders(), commandsBySegmentId);
                }).onComplete(promise)
        );
    }

    /**
     * Stream requests use the stream's config file; otherwise the file is located by the headers'
     * timeline id and the backup config id.
     */
    private Path getConfigFilePath(BackupAdbConfigFilesRequest request) {
        if (request.getIsForStream()) {
            return configService.getStreamConfigFilePath(request.getStreamId());
        }

        return configService.getConfigFilePath(request.getHeaders().getTimelineId(), request.getBackupConfigParam().getBackupConfigId());
    }

    private void backupFile(Path configFilePath, Map<Integer, List<String>> errorsMap, Stanza stanza, String file,
                            Map<Integer, List<String>> commandsBySegmentId) {
        try {
            Path configStanzaPath = getStanzaFilePath(configFilePath, stanza);
            // E.g. stanza folder /cfg/s1 and file "conf/a.conf" give /cfg/s1/conf/a.conf, while a
            // file like "../x" normalizes outside /cfg/s1 and fails the check below.
            Path targetFilePath = Paths.get(configStanzaPath +  File.separator + Paths.get(file));
            checkInsideDirectory(configStanzaPath, targetFilePath, file);

            // The stanza folder is created even when the source file then turns out not to exist.
            if (Files.notExists(configStanzaPath)) {
                Files.createDirectories(configStanzaPath);
            }

            Path sourceFilePath = Paths.get(Paths.get(stanza.getDataPath()) +  File.separator + file);
            checkInsideDirectory(Paths.get(stanza.getDataPath()), sourceFilePath, file);
            // A missing source file is skipped silently, and no error or command is recorded for
            // it.
            if (Files.exists(sourceFilePath)) {
                if (Files.notExists(targetFilePath.getParent())) {
                    Files.createDirectories(targetFilePath.getParent());
                }

                // REPLACE_EXISTING lets a repeated backup overwrite the previous copy instead of
                // failing.
                Files.copy(sourceFilePath, targetFilePath, StandardCopyOption.REPLACE_EXISTING);

                commandsBySegmentId.computeIfAbsent(stanza.getSegmentId(), ignored -> new ArrayList<>())
                        .add(String.format("copy %s %s", sourceFilePath, targetFilePath));

                log.debug("File {} is copied successfully to {}", sourceFilePath, targetFilePath);
            }
        } catch (IOException e) {
            // Only IOException is collected per segment; other exceptions leave the method and end
            // the whole blocking task.
            List<String> errors = errorsMap.computeIfAbsent(stanza.getSegmentId(), s -> new ArrayList<>());
            log.error("Failed to backup adb files", e);
            errors.add("Failed to backup file: " + file + ", for segmentId: " + stanza.getSegmentId() +
                    ", error: " + e.getMessage());
        }
    }

    @Override
    public Future<AdbmGrpcResponse> restore(RestoreAdbConfigFilesRequest request) {
        return Future.future(promise ->
                futureExecutor.tryExecuteBlocking(() -> {
                    Map<Integer, List<String>> errorsMap = new HashMap<>();
                    Map<Integer, List<String>> commandsBySegmentId = new HashMap<>();

                    request.getStanzaList().forEach(stanza -> {
                        Path configStanzaPath = getStanzaFilePath(getConfigFilePath(request), stanza);

                        request.getFilesList()
                                .forEach(file ->
                                        restoreFile(configStanzaPath, errorsMap, stanza, file, commandsBySegmentId));

                        // Errors are keyed by segment id, so the folder is kept whenever cleanup
                        // was not requested. It is also kept when any file under this segment id
                        // failed, including one from an earlier stanza with the same id.
                        if (errorsMap.containsKey(stanza.getSegmentId()) || !request.getNeedCleanupFiles()) {
                            log.debug("Skip to clean the folder {} with adb config files", configStanzaPath);
                        } else {
                            cleanConfigStanzaPath(configStanzaPath);
                        }
                    });

                    return getResponse(errorsMap, request.getHeaders(), commandsBySegmentId);
                }).onComplete(promise)
        );
    }

    private Path getConfigFilePath(RestoreAdbConfigFilesRequest request) {
        if (request.getIsForStream()) {
            return configService.getStreamConfigFilePath(request.getStreamId());
        }

        return configService.getConfigFilePath(request.getHeaders().getTimelineId(), request.getBackupConfigParam().getBackupConfigId()
        );

    }

    private void restoreFile(Path configStanzaPath, Map<Integer, List<String>> errorsMap,
                             Stanza stanza, String file, Map<Integer, List<String>> commandsBySegmentId) {
        try {
            Path sourceFilePath = Paths.get(configStanzaPath + File.separator + Paths.get(file));
            checkInsideDirectory(configStanzaPath, sourceFilePath, file);

            // Files missing from the backup folder are skipped without error, leaving the data
            // directory's copy as it was.
            if (Files.exists(sourceFilePath)) {
                Path targetFilePath = Paths.get(Paths.get(stanza.getDataPath()) + File.separator + file);
                checkInsideDirectory(Paths.get(stanza.getDataPath()), targetFilePath, file);
                // Parent directories in the data path are created on demand, so a nested file like
                // "a/b.conf" can be restored even when "a" does not exist yet.
                if (!Files.exists(targetFilePath.getParent())) {
                    Files.createDirectories(targetFilePath.getParent());
                    log.debug("Created directory {}", targetFilePath.getParent());
                }

                Files.copy(sourceFilePath, targetFilePath, StandardCopyOption.REPLACE_EXISTING);
                commandsBySegmentId.computeIfAbsent(stanza.getSegmentId(), ignored -> new ArrayList<>())
                        .add(String.format("copy %s %s", sourceFilePath, targetFilePath));

                log.debug("File {} is copied successfully to {}", sourceFilePath, targetFilePath);
            }
        } catch (IOException e) {
            List<String> errors = errorsMap.computeIfAbsent(stanza.getSegmentId(), s -> new ArrayList<>());
            log.error("Failed to restore adb files", e);
            errors.add("Failed to restore file: " + file + ", for segmentId: " + stanza.getSegmentId() +
                    ", error: " + e.getMessage());
        }
    }

    private void cleanConfigStanzaPath(Path path) {
        try {
            // A failed delete is only logged and does not turn the restore into an error response.
            if(Files.exists(path)) {
                FileSystemUtils.deleteRecursively(path);
            }
        }
        catch (IOException ex) {
            log.error("Failed to clean the folder {} with adb config files", path, ex);
        }
    }

    private AdbmGrpcResponse getResponse(Map<Integer, List<String>> errorsMap,
                                         Headers headers,
                                         Map<Integer, List<String>> commandsBySegmentId) {
        // On failure the recorded copy commands are dropped and each segment's messages are joined
        // with ";", e.g. segment 3 with errors "x" and "y" maps to "x;y".
        if (errorsMap.isEmpty()) {
            return HandleResponseUtil.buildSuccessGrpcResponse(headers, commandsBySegmentId);
        } else {
            throw new SegmentsException(errorsMap.entrySet()
                    .stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> String.join(";", e.getValue()))));
        }
    }

    private void checkInsideDirectory(Path directory, Path path, String file) throws IOException {
        // Both paths are made absolute and normalized, and Path.startsWith compares whole name
        // elements, so /cfg/s10/a is not inside /cfg/s1.
        if (!path.toAbsolutePath().normalize().startsWith(directory.toAbsolutePath().normalize())) {
            throw new IOException("File " + file + " is outside of directory " + directory);
        }
    }

    private Path getStanzaFilePath(Path configFilePath, Stanza stanza) {
        // The stanza folder is a sibling of the config file: config /cfg/x.conf and stanza name
        // "s1" give /cfg/s1.
        return Paths.get(configFilePath.getParent() + File.separator + stanza.getName());
    }
}

/*
 * Lays out pgBackRest configuration files under the parent directory of the configured pgBackRest
 * config file. Per-timeline backup configs live in pgbackrest_conf/<timelineId>/<backupConfigId>/
 * and per-stream configs in stream_conf/<streamId>/, each using the configured file name. The path
 * getters create the directories they return, so callers can write there at once. The two
 * create-file methods hand the target path to PgBackRestConfigFileGenerator. The two link methods
 * then point a fixed symbolic link in the root directory at the chosen file, replacing any earlier
 * link.
 */
package io.arenadata.adbm.agent.service.config.impl;

import ADBM.agent.ApplyBackupConfigRequest;

import io.arenadata.adbm.agent.configuration.properties.PgBackRestProperties;
import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.factory.PgBackRestConfigFileGenerator;
import io.arenadata.adbm.agent.factory.dto.PgBackRestConfigParameter;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PgBackRestConfigurationServiceImpl implements PgBackRestConfigurationService {

    private final static Logger log = LoggerFactory.getLogger(PgBackRestConfigurationServiceImpl.class);

    private static final String PGBACKREST_CONF_DIR_NAME = "pgbackrest_conf";

    private static final String STREAM_CONF_DIR_NAME = "stream_conf";

    /**
     * Name of the stream symlink in the root directory; the stream config file itself uses
     * configFileName.
     */
    private static final String STREAM_CONF_FILE_NAME = "pgbackrest_stream.conf";

    private final PgBackRestConfigFileGenerator pgBackRestConfigFileGenerator;
    private final S3SslCertificateProperties s3SslCertificateProperties;
    /**
     * Parent directory of the configured config file; every generated path and both links hang off
     * it.
     */
    private final String configRootPath;
    /**
     * File name of the configured config file, reused for each per-timeline and per-stream file
     * and for the main symlink.
     */
    private final String configFileName;

    public PgBackRestConfigurationServiceImpl(PgBackRestConfigFileGenerator pgBackRestConfigFileGenerator,
                                              PgBackRestProperties pgBackRestProperties,
                                              S3SslCertificateProperties s3SslCertificateProperties) throws IOException {
        this.pgBackRestConfigFileGenerator = pgBackRestConfigFileGenerator;
        this.s3SslCertificateProperties = s3SslCertificateProperties;

        // The parent directory is created at construction, so the bean fails to start if it cannot
        // be made. The configured path must have a parent, since getParent() is dereferenced.
        createRootPathIfNotExist(pgBackRestProperties.getConfigFile());

        Path path = Paths.get(pgBackRestProperties.getConfigFile());
        this.configRootPath = path.getParent().toString();
        this.configFileName = path.getFileName().toString();
    }

    private void createRootPathIfNotExist(String configFile) throws IOException {
        Path path = Paths.get(configFile);
        if (!Files.exists(path.getParent())) {
            Files.createDirectories(path.getParent());
            log.debug("Pgbackrest directory path [{}] has been created", path.getParent());
        }
    }


    /**
     * Получить путь к конфигурационному файлу с учетом таймлайна.
     * Путь вида .../pgbackrest_conf/${timelineId}/${backupConfigId}/${configFileName}
     */
    @Override
    public Path getConfigFilePath(int timelineId, int backupConfigId) {
        // For example, for a configured file /etc/pgbackrest/pgbackrest.conf, timeline 2 and
        // config 5, this is /etc/pgbackrest/pgbackrest_conf/2/5/pgbackrest.conf; the directory is
        // created but the file is not.
        return getConfigFileDir(timelineId, backupConfigId).resolve(configFileName);
    }

    /**
     * Получить путь к конфигурационной директории
     */
    @Override
    public Path getConfigFileDir(int timelineId, int backupConfigId) {
        return getPgBackRestConfigDir(timelineId, backupConfigId);
    }

    /**
     * Получить путь к конфигурационной папке с учетом таймлайна и создание таковой.
     * Путь вида .../pgbackrest_conf/${timelineId}/${backupConfigId}
     */
    @NonNull
    private Path getPgBackRestConfigDir(int timelineId, int backupConfigId) {
        Path confRootPath = Paths.get(configRootPath);
        Path resultPath = confRootPath.resolve(PGBACKREST_CONF_DIR_NAME)
                .resolve(String.valueOf(timelineId))
                .resolve(String.valueOf(backupConfigId));
        // The directory is created on each lookup if missing, so even the plain path getters have
        // this side effect.
        return getOrCreatePath(resultPath);
    }

    /**
     * Получить путь к конфигурационному файлу stream
     * @param streamId - идентификатор stream
     * @return - путь
     */
    @Override
    public Path getStreamConfigFilePath(int streamId) {
        return getStreamConfigFileDir(streamId).resolve(configFileName);
    }

    /**
     * Получить путь к конфигурационной папке stream
     * @param streamId - идентификатор stream
     * @return - путь
     */
    @Override
    public Path getStreamConfigFileDir(int streamId) {
        return getStreamPgBackRestConfigDir(streamId);
    }

    /**
     * Получить путь к конфигурационной папке с учетом stream.
     * Путь вида .../stream_conf/${streamId}
     *
     * @param streamId - идентификатор stream
     * @return - путь
     */
    @NonNull
    private Path getStreamPgBackRestConfigDir(int streamId) {
        Path confRootPath = Paths.get(configRootPath);
        Path resultPath = confRootPath
                .resolve(STREAM_CONF_DIR_NAME)
                .resolve(String.valueOf(streamId));
        return getOrCreatePath(resultPath);
    }

    @NonNull
    private Path getOrCreatePath(Path path) {
        try {
            // The exists check only skips work; createDirectories succeeds anyway when the
            // directory already exists, so a concurrent creation does not make it fail.
            if (!Files.exists(path)) {
                Files.createDirectories(path);
                log.debug("Pgbackrest directory path [{}] has been created", path);
            }

            return path;
        } catch (IOException e) {
            log.error("Failed to create directory path [{}] ", path);
            // Failures become unchecked, so callers of the path getters see a RuntimeException
            // rather than an IOException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String createBackupConfigFile(ApplyBackupConfigRequest request) {
        int timelineId = request.getHeaders().getTimelineId();
        // The timeline id comes from the request headers and the config id from its backup
        // parameters; together they pick the directory.
        Path configFilePath = getConfigFilePath(timelineId, request.getBackupConfigParam().getBackupConfigId());
        // The S3 SSL certificate directory from properties is passed along with the target path.
        pgBackRestConfigFileGenerator.create(new PgBackRestConfigParameter(request,
                configFilePath.toString(), s3SslCertificateProperties.getDirectoryPath()));

        return configFilePath.toString();
    }

    @Override
    public String createLinkToConfig(int timelineId, int backupConfigId) {
        // There is one link per root directory, named like the configured file, so the latest call
        // wins and replaces any earlier link.
        Path link = Paths.get(configRootPath).resolve(this.configFileName);
        try {
            // NOFOLLOW_LINKS makes a dangling link count as existing. Without it a broken link
            // would be missed, and createSymbolicLink would then fail with
            // FileAlreadyExistsException.
            if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                // This deletes the link itself, not the file it points to; between this delete and
                // the create below, no link exists.
                Files.delete(link);
            }

            // The link targets the per-timeline file path; that lookup creates the directory if
            // missing but does not write the file.
            Files.createSymbolicLink(link, getConfigFilePath(timelineId, backupConfigId));
        } catch (IOException e) {
            log.warn("Failed to create link file [{}] by timelineId: {}", link, timelineId);
            throw new RuntimeException(e);
        }

        return link.toString();
    }

    @Override
    public String createStreamConfigFile(ApplyBackupConfigRequest request, int streamId) {
        Path configFilePath = getStreamConfigFilePath(streamId);
        pgBackRestConfigFileGenerator.create(new PgBackRestConfigParameter(request,
                configFilePath.toString(), getStreamConfigFileDir(streamId).toString()));
        return configFilePath.toString();
    }

    @Override
    public String createLinkToStreamConfig(int streamId) {
        // The stream link has its own fixed name, so it sits beside the timeline link in the same
        // root directory.
        Path link = Paths.get(configRootPath).resolve(STREAM_CONF_FILE_NAME);
        try {
            if (Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                Files.delete(link);
            }
            // Same replace-then-link sequence as createLinkToConfig, targeting
            // stream_conf/<streamId>/<configFileName>.
            Files.createSymbolicLink(link, getStreamConfigFilePath(streamId));
        } catch (IOException e) {
            log.warn("Failed to create link file [{}] by streamId: {}", link, streamId);
            throw new RuntimeException(e);
        }
        return link.toString();
    }
}

/*
 * Shared base for storage-access verifiers. It turns the request's name/value storage parameters
 * into a map, then builds an S3 client configuration from that map. A missing required parameter
 * stops verification with a StorageVerificationException. The CA certificate directory is chosen
 * per stream when a stream id is given.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.BackupRepositoryStorageConfigParam;

import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.exception.StorageVerificationException;
import io.arenadata.adbm.agent.s3.client.S3Config;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.VerifyStorageAccessService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;

public abstract class AbstractVerifyStorageAccessService implements VerifyStorageAccessService {
    /**
     * Keys under which storage parameters arrive in the request's name/value list.
     */
    protected static final String PATH_PARAM = "path";
    protected static final String BUCKET_PARAM = "bucket";
    protected static final String ENDPOINT_PARAM = "endpoint";
    protected static final String REGION_PARAM = "region";
    protected static final String KEY_PARAM = "key";
    protected static final String KEY_SECRET_PARAM = "keySecret";
    protected static final String URI_TYPE_PARAM = "uriType";
    protected static final String CA_FILE_PARAM = "caFile";
    protected static final String STREAM_ID_PARAM = "streamId";

    private final S3SslCertificateProperties s3SslCertificateProperties;
    private final PgBackRestConfigurationService pgBackRestConfigurationService;

    protected AbstractVerifyStorageAccessService(S3SslCertificateProperties s3SslCertificateProperties,
                                                 PgBackRestConfigurationService pgBackRestConfigurationService) {
        this.s3SslCertificateProperties = s3SslCertificateProperties;
        this.pgBackRestConfigurationService = pgBackRestConfigurationService;
    }

    /**
     * Endpoint, region, key, secret and URI type must be present; caFile may be absent and is then
     * passed as null. The CA directory comes from getCaPath.
     */
    protected S3Config buildS3Config(Map<String, String> configParams) {
        return S3Config.builder()
                .endpoint(extractParam(configParams, ENDPOINT_PARAM))
                .region(extractParam(configParams, REGION_PARAM))
                .key(extractParam(configParams, KEY_PARAM))
                .keySecret(extractParam(configParams, KEY_SECRET_PARAM))
                .uriType(extractParam(configParams, URI_TYPE_PARAM))
                .caFile(configParams.get(CA_FILE_PARAM))
                .caDirectory(getCaPath(configParams).toString())
                .build();
    }

    /**
     * Each parameter name must appear once: Collectors.toMap throws IllegalStateException on a
     * duplicate name.
     */
    protected Map<String, String> collectToMap(List<BackupRepositoryStorageConfigParam> storageConfigList) {
        return storageConfigList.stream()
                .collect(Collectors.toMap(BackupRepositoryStorageConfigParam::getName, BackupRepositoryStorageConfigParam::getValue));
    }

    /**
     * Only absence is rejected, with code -1; a present empty string is returned as is.
     */
    protected String extractParam(Map<String, String> params, String paramName) {
        return Optional.ofNullable(params.get(paramName)).orElseThrow(() -> new StorageVerificationException(
                "Config params list doesn't contain param: " + paramName, -1));
    }

    private Path getCaPath(Map<String, String> configParams) {
        String streamId = configParams.get(STREAM_ID_PARAM);

        // A non-blank stream id such as "7" selects that stream's config directory through
        // parseInt, so a non-numeric id throws NumberFormatException. A blank or absent id falls
        // back to the configured certificate directory.
        if (Strings.isNotBlank(streamId)) {
            return pgBackRestConfigurationService.getStreamConfigFileDir(Integer.parseInt(streamId));
        } else {
            return Paths.get(s3SslCertificateProperties.getDirectoryPath());
        }
    }
}

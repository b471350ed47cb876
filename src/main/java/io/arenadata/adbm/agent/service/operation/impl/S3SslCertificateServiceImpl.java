/*
 * Handles S3 storage CA certificates on the agent host. It saves uploaded certificate bytes to
 * disk, copies a saved certificate to other cluster hosts, and reads a certificate back with its
 * validity timestamps. Every file name taken from a request passes through resolveInsideDirectory,
 * which ties it to either the configured certificate directory or a stream's config directory.
 * save and get do their file work inside futureExecutor.tryExecuteBlocking and map the result into
 * a gRPC response. copy instead hands a four-command shell script to bashCommandExecutor. Each
 * operation logs its failure and fails its future.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CommandRequest;
import ADBM.agent.CopyS3CertificateRequest;
import ADBM.agent.GetS3CaCertResponse;
import ADBM.agent.GetS3SslCertificatesDetailsRequest;
import ADBM.agent.S3CaCertDetails;
import ADBM.agent.SaveS3SslCertificateRequest;
import ADBM.common.AdbmGrpcResponse;

import com.google.protobuf.ByteString;

import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.S3SslCertificateService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.model.agent.s3.S3SslCertificateDetails;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class S3SslCertificateServiceImpl implements S3SslCertificateService {
    private static final Logger log = LoggerFactory.getLogger(S3SslCertificateServiceImpl.class);
    private final S3SslCertificateProperties s3SslCertificateProperties;
    private final FutureExecutor futureExecutor;
    private final PgBackRestConfigurationService pgBackRestConfigurationService;
    private final BashCommandExecutor bashCommandExecutor;

    @Autowired
    public S3SslCertificateServiceImpl(S3SslCertificateProperties s3SslCertificateProperties,
                                       FutureExecutor futureExecutor,
                                       PgBackRestConfigurationService pgBackRestConfigurationService,
                                       BashCommandExecutor bashCommandExecutor) {
        this.s3SslCertificateProperties = s3SslCertificateProperties;
        this.futureExecutor = futureExecutor;
        this.pgBackRestConfigurationService = pgBackRestConfigurationService;
        this.bashCommandExecutor = bashCommandExecutor;
    }

    @Override
    public Future<AdbmGrpcResponse> copy(CopyS3CertificateRequest request) {
        // Only the target path is computed here. copy does not check that the file exists locally,
        // so the gpscp step relies on the certificate having been saved at that path beforehand.
        return Future.future(promise -> {
            var directoryPath = Paths.get(s3SslCertificateProperties.getDirectoryPath());
            var certificatePath = resolveInsideDirectory(directoryPath, request.getCaFile()).toString();
            var quotedCertificatePath = shellQuote(certificatePath);
            // The commands depend on their order. First the temp directory is created under
            // PATH_ARENADATA_CONFIGS, or ~/arenadata_configs when that variable is unset. Next the
            // distinct hostnames of up primaries (the content -1 entry excluded) and up mirrors
            // are written to adb_hosts.conf. gpscp then copies the local file to the same path on
            // each listed host, and finally the host list is removed.
            bashCommandExecutor.execute(CommandRequest.newBuilder()
                            .addCommand("mkdir -p \"${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}\"/tmp")
                            .addCommand("PGOPTIONS=\"-c gp_session_role=utility\" psql postgres -Atc \"select distinct hostname from gp_segment_configuration where status = 'u' and ((role = 'p' and content != '-1') or (role = 'm'));\" > ${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}/tmp/adb_hosts.conf")
                            .addCommand(String.format("gpscp -v -f ${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}/tmp/adb_hosts.conf `hostname`:%s =:%s", quotedCertificatePath, quotedCertificatePath))
                            .addCommand("rm -f ${PATH_ARENADATA_CONFIGS:-`echo ~`/arenadata_configs}/tmp/adb_hosts.conf")
                            .build())
                    .onSuccess(commandOut -> {
                        // The response payload is JSON of the form {"certificate_path": "<path>"},
                        // the same shape that save returns.
                        log.info("S3 Storage SSL certificate has been copied successfully: {}", certificatePath);
                        promise.complete(HandleResponseUtil.buildSuccessGrpcResponse(
                                request.getHeaders(), new JsonObject().put("certificate_path", certificatePath).encode(),
                                Collections.singletonList(String.format("save %s", certificatePath))));
                    }).onFailure(error -> {
                        log.error("Cannot save S3 Storage SSL certificate: " + error.getMessage(), error);
                        promise.fail(error);
                    });
        });
    }

    // Wraps a value in single quotes so the shell treats it as one literal word
    private static String shellQuote(String value) {
        // Each embedded quote closes the quoting, adds an escaped quote and reopens it: a'b
        // becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    // Resolves a file name against a directory and requires the result to stay within that directory
    private static Path resolveInsideDirectory(Path directoryPath, String fileName) {
        // Both paths are normalized before comparison, so with base /certs, "sub/../ca.pem"
        // resolves to /certs/ca.pem and is accepted. "../etc/x" normalizes to /etc/x and is
        // rejected, and an absolute name such as /tmp/x replaces the base on resolve and is
        // rejected too. Path.startsWith compares whole name elements, so /certs2/x is not counted
        // as inside /certs.
        Path baseDir = directoryPath.toAbsolutePath().normalize();
        Path resolved = baseDir.resolve(fileName).normalize();
        if (!resolved.startsWith(baseDir)) {
            throw new IllegalArgumentException(String.format("File name %s points outside of directory %s", fileName, baseDir));
        }
        return resolved;
    }

    @Override
    public Future<AdbmGrpcResponse> save(SaveS3SslCertificateRequest request) {
        // The saved absolute path is passed from saveCertificate into the success handler and
        // returned as certificate_path.
        return Future.future(promise -> futureExecutor.tryExecuteBlocking(() -> saveCertificate(request))
                .onSuccess(certificatePath -> {
                    log.info("S3 Storage SSL certificate has been saved successfully: {}", certificatePath);
                    promise.complete(HandleResponseUtil.buildSuccessGrpcResponse(
                            request.getHeaders(), new JsonObject().put("certificate_path", certificatePath).encode(),
                            Collections.singletonList(String.format("save %s", certificatePath))));
                }).onFailure(error -> {
                    log.error("Cannot save S3 Storage SSL certificate: " + error.getMessage(), error);
                    promise.fail(error);
                }));
    }

    /**
     * With a stream id, the file goes into that stream's config directory, which is not created
     * here. Otherwise the configured certificate directory is created if missing. In both branches
     * the name is checked with resolveInsideDirectory before any write.
     */
    String saveCertificate(SaveS3SslCertificateRequest request) throws Exception {
        String absolutePath;
        if (request.hasStreamId()) {
            Path streamConfigFileDir = pgBackRestConfigurationService.getStreamConfigFileDir(request.getStreamId());
            absolutePath = resolveInsideDirectory(streamConfigFileDir, request.getFilename()).toString();
        } else {
            var directoryPath = Paths.get(s3SslCertificateProperties.getDirectoryPath());
            createS3CertDirIfNotExist(directoryPath);
            absolutePath = resolveInsideDirectory(directoryPath, request.getFilename()).toString();
        }
        log.debug("Start saving S3 Storage SSL certificate to {}", absolutePath);
        Path certFilePath = Paths.get(absolutePath);
        // An existing file is left as it is. Saving the same name twice keeps the first contents
        // and still reports success with that path.
        if (Files.notExists(certFilePath)) {
            Files.write(certFilePath, request.getCertificate().toByteArray());
        }
        return certFilePath.toAbsolutePath().toString();
    }
    /**
     * Files.createDirectory creates only the last path element, so a missing parent makes this
     * throw IOException and fails the save.
     */
    private void createS3CertDirIfNotExist(Path directoryPath) throws IOException {
        if (!Files.exists(directoryPath)) {
            Files.createDirectory(directoryPath);
            log.debug("Path [{}] has been created", directoryPath);
        }
    }

    @Override
    public Future<GetS3CaCertResponse> get(GetS3SslCertificatesDetailsRequest request) {
        // The file is read and parsed inside the blocking task, then mapped to the protobuf
        // response. On failure, the future gets a new RuntimeException holding only the message,
        // while the original error appears only in the log.
        return Future.future(promise -> futureExecutor.tryExecuteBlocking(() ->
                getS3SslCertificateDetails(getCertificateFile(request)))
                .map(certificateDetails -> GetS3CaCertResponse.newBuilder()
                        .setCertDetails(S3CaCertDetails.newBuilder()
                                .setCreatedTimestamp(certificateDetails.getCreatedTimestamp())
                                .setExpirationTimestamp(certificateDetails.getExpirationTimestamp())
                                .setFilename(certificateDetails.getFilename())
                                .setCertificate(ByteString.copyFrom(certificateDetails.getCertificate()))
                                .build())
                        .build()
                ).onSuccess(certificatesResponse -> {
                    log.debug("S3 Storage SSL certificate details has been read from [{}] directory", s3SslCertificateProperties.getDirectoryPath());
                    promise.complete(certificatesResponse);
                }).onFailure(error -> {
                    var message = String.format("Failed to get S3 Storage SSL certificate details from [%s] directory, file name: %s, error: %s",
                            s3SslCertificateProperties.getDirectoryPath(), request.getFilename(), error.getMessage());
                    log.error(message, error);
                    promise.fail(new RuntimeException(message));
                }));
    }

    /**
     * Delegates to the path-based overload, so the reported filename is the file's absolute path.
     */
    private S3SslCertificateDetails getS3SslCertificateDetails(File file) throws CertificateException, IOException {
        return getS3SslCertificateDetails(file.getAbsolutePath());
    }

    private File getCertificateFile(GetS3SslCertificatesDetailsRequest request) {
        return resolveInsideDirectory(Paths.get(s3SslCertificateProperties.getDirectoryPath()), request.getFilename()).toFile();
    }

    /**
     * The whole file is read into memory first, so the certificate is parsed from those bytes and
     * the very same bytes are returned in the details. generateCertificate decodes only the first
     * certificate found in the stream.
     */
    private S3SslCertificateDetails getS3SslCertificateDetails(String certificateAbsolutePath) throws CertificateException, IOException {
        byte[] certFileBytes = getCertFileBytes(certificateAbsolutePath);
        try (InputStream byteArrayInputStream = new ByteArrayInputStream(certFileBytes)) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(byteArrayInputStream);
            S3SslCertificateDetails s3SslCertificateDetails = new S3SslCertificateDetails(
                    certificate.getNotAfter().getTime(),
                    certificate.getNotBefore().getTime(),
                    certificateAbsolutePath,
                    certFileBytes);
            log.debug("S3 SSL Storage certificate details: {}", s3SslCertificateDetails);
            return s3SslCertificateDetails;
        } catch (Exception e) {
            // The error is logged with the path and rethrown, so get's failure handler logs it a
            // second time with its own message.
            log.error("Failed to create certificate from [" + certificateAbsolutePath + "] file as S3 SSL Storage certificate: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * A read failure, such as a missing file, is logged here and rethrown before any parsing
     * happens.
     */
    private byte[] getCertFileBytes(String certificateAbsolutePath) throws IOException {
        try (InputStream certificateInputStream = Files.newInputStream(Paths.get(certificateAbsolutePath))) {
            return IOUtils.toByteArray(certificateInputStream);
        } catch (Exception e) {
            log.error("Failed to read [" + certificateAbsolutePath + "] file: " + e.getMessage(), e);
            throw e;
        }
    }
}

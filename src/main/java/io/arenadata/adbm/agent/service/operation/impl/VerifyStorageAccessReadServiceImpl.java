/*
 * Checks that the first storage in a verify-storage request can be read; this is the READ access
 * variant of the storage verification services. S3 storage is checked by the S3 client with a
 * config built from the storage's key-value params. POSIX and CIFS storage are checked by a bash
 * test on the configured path, whose printed 0 or 1 is parsed; any other type fails. Every failure
 * becomes a StorageVerificationException carrying the storage id, and a success reply carries the
 * command or the S3 client result.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.BackupRepositoryStorage;
import ADBM.agent.VerifyStorageRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.configuration.properties.S3SslCertificateProperties;
import io.arenadata.adbm.agent.exception.StorageVerificationException;
import io.arenadata.adbm.agent.s3.client.S3Client;
import io.arenadata.adbm.agent.s3.client.S3Config;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.utils.ProcessUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import static io.arenadata.adbm.agent.utils.HandleResponseUtil.buildSuccessGrpcResponse;
import static java.lang.String.format;

@Component
@Slf4j
public class VerifyStorageAccessReadServiceImpl extends AbstractVerifyStorageAccessService {

    /**
     * Both %s receive the same quoted path. The line prints 0 when the path is readable and has
     * execute (search) permission and 1 otherwise, so the outcome is read from the output, not
     * from the exit status.
     */
    private static final String COMMAND_TEMPLATE = "[ -r %s ] && [ -x %s ]  && echo 0 || echo 1";

    private final BashCommandExecutor bashCommandExecutor;
    private final FutureExecutor futureExecutor;
    private final S3Client s3Client;

    public VerifyStorageAccessReadServiceImpl(S3SslCertificateProperties s3SslCertificateProperties,
                                              PgBackRestConfigurationService pgBackRestConfigurationService,
                                              BashCommandExecutor bashCommandExecutor,
                                              FutureExecutor futureExecutor,
                                              S3Client s3Client) {
        super(s3SslCertificateProperties, pgBackRestConfigurationService);
        this.bashCommandExecutor = bashCommandExecutor;
        this.futureExecutor = futureExecutor;
        this.s3Client = s3Client;
    }

    @Override
    public Future<AdbmGrpcResponse> execute(VerifyStorageRequest request) {
        // Only the first storage is checked; any other entries in the request are ignored.
        BackupRepositoryStorage storage = request.getStorage(0);
        BackupRepositoryStorage.BackupStorageType storageType = storage.getStorageType();
        final Map<String, String> configParams = collectToMap(storage.getStorageConfigList());

        return Future.future(promise -> {
            switch (storageType) {
                case S3:
                    // Config building and param extraction run inside the blocking call, so an
                    // exception from them is reported as an S3 verification failure, just like a
                    // failed S3 call.
                    futureExecutor.<String>tryExecuteBlocking(() -> {
                        S3Config s3Config = buildS3Config(configParams);
                        String bucket = extractParam(configParams, "bucket");
                        String path = extractParam(configParams, "path");
                        return s3Client.verifyStorage(s3Config, bucket, path);
                    }).onSuccess(command ->
                            promise.complete(buildSuccessGrpcResponse(request.getHeaders(), command))
                    ).onFailure(error -> {
                        String message = "S3 storage verification failed: " + error.getMessage();
                        log.error(message, error);
                        promise.fail(new StorageVerificationException(message, storage.getStorageId()));
                    });
                    break;

                case POSIX:
                case CIFS:
                    String path = extractParam(configParams, "path");
                    // The path is single-quoted before formatting, so spaces or shell characters
                    // in it reach test as one literal argument.
                    String quotedPath = quoteShellArgument(path);
                    String command = format(COMMAND_TEMPLATE, quotedPath, quotedPath);
                    // An exception from checkBashCommandResponse inside map fails the chain, so a
                    // bad result reaches onFailure and is reported with the storage type.
                    bashCommandExecutor.execute(command)
                            .map(result -> checkBashCommandResponse(request, result, path, command))
                            .onSuccess(response ->
                                    promise.complete(buildSuccessGrpcResponse(request.getHeaders(), command))
                            ).onFailure(error ->
                                    promise.fail(new StorageVerificationException(
                                            format("Check %s storage verification is failed: %s", storageType, error.getMessage()),
                                            storage.getStorageId())
                                    )
                            );
                    break;

                default:
                    String message = "Not supported storage type:" + storageType;
                    log.error(message);
                    promise.fail(new StorageVerificationException(message, storage.getStorageId()));
            }
        });
    }

    @Override
    public VerifyStorageRequest.AccessType getAccessType() {
        // Marks this implementation as the READ access check.
        return VerifyStorageRequest.AccessType.READ;
    }

    private AdbmGrpcResponse checkBashCommandResponse(VerifyStorageRequest request,
                                                      String result,
                                                      String path,
                                                      String command) {
        // getDigits keeps only digit characters, so output "0\n" parses as 0. Output with no
        // digits gives an empty string, and parseInt then throws, which also fails verification.
        final int exitCode = Integer.parseInt(StringUtils.getDigits(result));
        // Any value other than ProcessUtil.SUCCESSFUL_EXIT_CODE raises a read-rights error naming
        // the unquoted path.
        if (exitCode == ProcessUtil.SUCCESSFUL_EXIT_CODE) {
            return buildSuccessGrpcResponse(request.getHeaders(), command);
        } else {
            throw new StorageVerificationException(
                    format("Path %s is not valid. No rights to read the repository with backups", path),
                    request.getStorage(0).getStorageId()
            );
        }
    }

    /**
     * Wraps the value in single quotes and replaces each embedded quote with '\'' (close, escaped
     * quote, reopen); for example, /data/it's becomes '/data/it'\''s'.
     */
    private static String quoteShellArgument(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

}

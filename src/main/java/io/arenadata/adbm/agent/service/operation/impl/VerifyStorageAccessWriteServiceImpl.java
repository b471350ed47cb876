/*
 * Checks write access to the backup storages in a request. Storages are grouped by a key built
 * from their type and location settings, one check runs for each distinct key, and that check's
 * outcome is copied to every storage sharing the key. S3 checks go through the S3 client on a
 * blocking executor. POSIX and CIFS checks run a shell command that creates the directory, touches
 * and removes a test file, then prints 0 or 1. A failed check becomes a failed entry rather than a
 * failed response, so the reply is marked successful once every check has finished.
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
import io.arenadata.adbm.common.model.response.VerifyStoragesAccessResponse;
import io.arenadata.adbm.common.model.response.VerifyStoragesAccessResult;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component("verifyStorageService")
public class VerifyStorageAccessWriteServiceImpl extends AbstractVerifyStorageAccessService {

    /**
     * The command prints 0 only if mkdir, cd, touch and rm all succeed; a failure at any step
     * prints 1 instead.
     */
    private static final String POSIX_COMMAND_TEMPLATE = "mkdir -p %s && cd %s && touch %s && rm %s && echo 0 || echo 1";
    private static final String TEST_FILE_NAME = "verification-storage-test";
    /**
     * This is compared with the whole command output, so it includes the newline that echo
     * appends.
     */
    private static final String SUCCESS_RESULT = "0\n";

    private final BashCommandExecutor bashCommandExecutor;
    private final FutureExecutor futureExecutor;
    private final S3Client s3Client;

    public VerifyStorageAccessWriteServiceImpl(S3SslCertificateProperties s3SslCertificateProperties, PgBackRestConfigurationService pgBackRestConfigurationService, BashCommandExecutor bashCommandExecutor, FutureExecutor futureExecutor, S3Client s3Client) {
        super(s3SslCertificateProperties, pgBackRestConfigurationService);
        this.bashCommandExecutor = bashCommandExecutor;
        this.futureExecutor = futureExecutor;
        this.s3Client = s3Client;
    }

    @Override
    public Future<AdbmGrpcResponse> execute(VerifyStorageRequest request) {
        return Future.<List<VerifyStoragesAccessResult>>future(promise -> {
            // Grouping by StorageKey removes duplicate work: two POSIX storages with the same path
            // share one key and get one check.
            Map<StorageKey, List<BackupRepositoryStorage>> uniqStorages = request.getStorageList().stream()
                .collect(Collectors.groupingBy(this::getStorageKey));
            List<StorageKey> storageKeys = new ArrayList<>(uniqStorages.keySet());
            List<Future<VerifyStoragesAccessResult>> responses = new ArrayList<>();
            // The loop index, not a real storage id, is passed as the check id, so
            // storageKeys.get(id) leads back to the group later; for example, id 1 resolves to the
            // second key and to every storage in its group.
            for (int i = 0; i < storageKeys.size(); i++) {
                StorageKey storageKey = storageKeys.get(i);
                // groupingBy never creates an empty group, and the first storage's config stands
                // for the whole group.
                BackupRepositoryStorage storage = uniqStorages.get(storageKey).stream()
                    .findFirst()
                    .orElseThrow(IllegalStateException::new);
                Map<String, String> configParams = collectToMap(storage.getStorageConfigList());
                responses.add(verifyStorage(i, storage.getStorageType(), configParams));
            }
            // join waits for every future to finish, even when some fail, and the handler ignores
            // the composite outcome and reads each future itself.
            CompositeFuture.join(Collections.unmodifiableList(responses))
                .onComplete(event -> promise.complete(
                    responses.stream()
                        .flatMap(response -> {
                            if (response.succeeded()) {
                                VerifyStoragesAccessResult result = response.result();
                                // Here getStorageId returns the loop index set in verifyStorage,
                                // which is then expanded to the real ids of the group.
                                StorageKey storageKey = storageKeys.get(result.getStorageId());
                                return uniqStorages.get(storageKey).stream()
                                    .map(storage -> new VerifyStoragesAccessResult(
                                        storage.getStorageId(), result.isSuccess(), result.getMessage()
                                    ));
                            }
                            // The cast depends on verifyStorage failing only with
                            // StorageVerificationException; each of its failure paths wraps the
                            // error that way.
                            StorageVerificationException cause = (StorageVerificationException) response.cause();
                            StorageKey storageKey = storageKeys.get(cause.getStorageId());
                            return uniqStorages.get(storageKey).stream()
                                .map(storage -> new VerifyStoragesAccessResult(
                                    storage.getStorageId(), false, cause.getMessage()
                                ));
                        })
                        .collect(Collectors.toList())));
        }).map(results -> AdbmGrpcResponse.newBuilder()
            .setHeaders(request.getHeaders())
            .setSuccess(true)
            .setJsonBody(JsonObject.mapFrom(new VerifyStoragesAccessResponse(results)).encode())
            .build());
    }

    /**
     * storageId is the caller's index into its key list and goes into both success results and
     * StorageVerificationException, so either outcome can be mapped back to its group.
     */
    public Future<VerifyStoragesAccessResult> verifyStorage(int storageId, BackupRepositoryStorage.BackupStorageType storageType, Map<String, String> configParams) {
        return Future.future(promise -> {
            switch (storageType) {
                case S3:
                    // Building the S3 config and calling the client run on the blocking executor;
                    // the string the client returns becomes the success message.
                    futureExecutor.tryExecuteBlocking(() -> {
                        S3Config s3Config = buildS3Config(configParams);
                        String bucket = extractParam(configParams, "bucket");
                        String path = extractParam(configParams, "path");
                        return s3Client.verifyStorage(s3Config, bucket, path);
                    })
                        .onSuccess(command -> promise.complete(new VerifyStoragesAccessResult(storageId, true, command)))
                        .onFailure(error -> {
                            String message = "S3 storage verification failed: " + error.getMessage();
                            log.error(message, error);
                            promise.fail(new StorageVerificationException(message, storageId));
                        });
                    break;
                case POSIX:
                    String path = extractParam(configParams, "path");
                    // Quoting keeps a path containing spaces or shell metacharacters as one
                    // literal argument for mkdir and cd.
                    String quotedPath = shellQuote(path);
                    // The quoted path fills the mkdir and cd placeholders, and the test file name
                    // fills touch and rm.
                    String command = String.format(POSIX_COMMAND_TEMPLATE, quotedPath, quotedPath, TEST_FILE_NAME, TEST_FILE_NAME);
                    bashCommandExecutor.execute(command)
                        .map(result -> {
                            // Any other output, such as "1\n", is a failure; the exception thrown
                            // inside map fails the mapped future, and onFailure then rewraps it
                            // with the same message and storageId.
                            if (SUCCESS_RESULT.equals(result)) {
                                return new VerifyStoragesAccessResult(storageId, true, command);
                            }
                            throw new StorageVerificationException(String.format("Posix storage verification failed path: %s", path), storageId);
                        })
                        .onSuccess(promise::complete)
                        .onFailure(error -> promise.fail(new StorageVerificationException(error.getMessage(), storageId)));
                    break;
                case CIFS:
                    // CIFS runs the same command as POSIX; only the failure message differs.
                    String cifsPath = extractParam(configParams, "path");
                    String quotedCifsPath = shellQuote(cifsPath);
                    String cifsCommand = String.format(POSIX_COMMAND_TEMPLATE, quotedCifsPath, quotedCifsPath, TEST_FILE_NAME, TEST_FILE_NAME);
                    bashCommandExecutor.execute(cifsCommand)
                        .map(result -> {
                            if (SUCCESS_RESULT.equals(result)) {
                                return new VerifyStoragesAccessResult(storageId, true, cifsCommand);
                            }
                            throw new StorageVerificationException(String.format("CIFS storage verification failed path: %s", cifsPath), storageId);
                        })
                        .onSuccess(promise::complete)
                        .onFailure(error -> promise.fail(new StorageVerificationException(error.getMessage(), storageId)));
                    break;
                default:
                    // This branch is reached for any storage type not handled above.
                    String message = "Not supported storage type:" + storageType;
                    log.error(message);
                    promise.fail(new StorageVerificationException(message, storageId));
                    break;
            }
        });
    }

    /**
     * Wraps a value in single quotes so the shell treats it as one literal word.
     */
    private static String shellQuote(String value) {
        // Null is returned unchanged, and String.format then writes it as the text "null".
        if (value == null) {
            return null;
        }
        // Each embedded quote becomes '\'' , which closes the quoted string, adds an escaped quote
        // and reopens the string; for example, a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public VerifyStorageRequest.AccessType getAccessType() {
        return VerifyStorageRequest.AccessType.WRITE;
    }

    /**
     * Value key over an ordered string array; equality and hashing compare element by element, so
     * keys built from equal field values, nulls included, fall into one group.
     */
    private static class StorageKey {
        private final String[] data;

        public StorageKey(String... data) {
            // The copy keeps later changes to the caller's varargs array from altering the key's
            // hash.
            this.data = Arrays.copyOf(data, data.length);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o != null && getClass() == o.getClass()) {
                StorageKey that = (StorageKey) o;
                return Arrays.equals(data, that.data);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(data);
        }

        @Override
        public String toString() {
            return "VerifyStorageAccessWriteServiceImpl.StorageKey(data=" + Arrays.deepToString(data) + ")";
        }
    }

    /**
     * The fields in the key depend on the type: S3 uses type, path, endpoint and bucket, while
     * POSIX and CIFS use type and path. The type name keeps a POSIX storage and a CIFS storage
     * with the same path apart.
     */
    private StorageKey getStorageKey(BackupRepositoryStorage storage) {
        BackupRepositoryStorage.BackupStorageType storageType = storage.getStorageType();
        Map<String, String> configParams = collectToMap(storage.getStorageConfigList());
        String path = extractParam(configParams, "path");
        switch (storageType) {
            case S3:
                String endpoint = extractParam(configParams, "endpoint");
                String bucket = extractParam(configParams, "bucket");
                return new StorageKey(
                    storageType.name(),
                    path,
                    endpoint,
                    bucket
                );
            case POSIX:
            case CIFS:
                return new StorageKey(storageType.name(), path);
            default:
                String message = "Not supported storage type:" + storageType;
                log.error(message);
                // This is thrown from the grouping step in execute, before any check starts, so
                // one unsupported storage yields no per-storage results for the whole request.
                throw new StorageVerificationException(message, storage.getStorageId());
        }
    }

}

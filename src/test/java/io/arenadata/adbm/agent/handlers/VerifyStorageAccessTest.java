package io.arenadata.adbm.agent.handlers;

import static org.assertj.core.api.Assertions.assertThat;

import ADBM.agent.BackupRepositoryStorage;
import ADBM.agent.BackupRepositoryStorage.BackupStorageType;
import ADBM.agent.BackupRepositoryStorageConfigParam;
import ADBM.agent.VerifyStorageRequest;
import ADBM.agent.VerifyStorageRequest.AccessType;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.AgentTest;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs the S3 endpoint stand-in running (stubs/s3/start.sh).
 */
class VerifyStorageAccessTest extends AgentTest {
    private static final String ENDPOINT = "https://127.0.0.1:9443";
    private static final Path S3_CA = Path.of("stubs/s3/run/certs/ca.crt").toAbsolutePath();
    /**
     * The name is random per run, so leftovers from an earlier run cannot collide with this
     * bucket.
     */
    private static final String BUCKET = "adbm-verify-" + UUID.randomUUID();
    private static final Path DIR = Path.of("target/test-data/storages").toAbsolutePath();

    @BeforeAll
    static void bucketAndCaFile() throws Exception {
        curl("-X", "PUT", ENDPOINT + "/" + BUCKET);
        Path certs = Files.createDirectories(Path.of("target/test-data/s3-certs"));
        // The copy goes into the agent's certificates folder under "s3rver-ca.crt", the caFile
        // name used by s3(). REPLACE_EXISTING lets reruns overwrite it.
        Files.copy(S3_CA, certs.resolve("s3rver-ca.crt"), StandardCopyOption.REPLACE_EXISTING);
        Files.createDirectories(DIR);
    }

    @AfterAll
    static void dropBucket() throws Exception {
        // curl runs with -f and its exit code is asserted, so this step fails the suite if the
        // delete is refused, for example if write checks leave objects behind.
        curl("-X", "DELETE", ENDPOINT + "/" + BUCKET);
    }

    @Test
    void writeIsCheckedOncePerPlaceAndAnsweredForEachStorage() throws Exception {
        Path writable = DIR.resolve(UUID.randomUUID().toString());
        Path locked = Files.createDirectories(DIR.resolve(UUID.randomUUID().toString()));
        // The assertion confirms the permission change actually took effect, since setWritable
        // reports failure with false rather than throwing.
        assertThat(locked.toFile().setWritable(false)).isTrue();

        // The expected outcomes, storage by storage: 1 is a real bucket, 2 is a missing bucket, 3
        // and 4 share one writable path, 5 sits under a read-only folder, and 6 has a NUL
        // character in its path.
        AdbmGrpcResponse response = verify(AccessType.WRITE, s3(1, BUCKET), s3(2, "adbm-no-such-bucket"),
                posix(3, writable.toString()), posix(4, writable.toString()), posix(5, locked + "/sub"), posix(6, "/tmp/a\0b"));

        // The overall call succeeds even though three storages fail; per-storage outcomes come
        // back in the "results" array of the JSON body, keyed by storageId.
        assertThat(response.getSuccess()).isTrue();
        Map<Integer, Boolean> success = new JsonObject(response.getJsonBody()).getJsonArray("results").stream()
                .map(JsonObject.class::cast)
                .collect(Collectors.toMap(result -> result.getInteger("storageId"), result -> result.getBoolean("success")));
        assertThat(success).isEqualTo(Map.of(1, true, 2, false, 3, true, 4, true, 5, false, 6, false));
        // The writable folder did not exist before the call, so the write check created it and
        // then removed whatever it wrote there.
        assertThat(writable).isEmptyDirectory();
        // The bucket listing shows no keys, so the S3 write probe also deleted its object.
        assertThat(curl(ENDPOINT + "/" + BUCKET)).contains("<Name>" + BUCKET).doesNotContain("<Key>");
    }

    @Test
    void readNeedsAReachableBucketOrAnOpenFolder() throws Exception {
        assertThat(verify(AccessType.READ, s3(1, BUCKET)).getSuccess()).isTrue();
        assertThat(verify(AccessType.READ, posix(2, DIR.toString())).getSuccess()).isTrue();

        // For READ, a failing storage is reported as an error on the response itself, carrying the
        // S3 NoSuchBucket code or a POSIX rights message.
        AdbmGrpcResponse noBucket = verify(AccessType.READ, s3(3, "adbm-no-such-bucket"));
        assertThat(noBucket.getError(0).getMessage()).contains("NoSuchBucket");
        AdbmGrpcResponse missing = verify(AccessType.READ, posix(4, DIR.resolve("missing").toString()));
        assertThat(missing.getError(0).getMessage()).contains("No rights to read");
    }

    private AdbmGrpcResponse verify(AccessType accessType, BackupRepositoryStorage... storages) throws Exception {
        Headers headers = headers(-1);
        VerifyStorageRequest.Builder request = VerifyStorageRequest.newBuilder().setHeaders(headers).setAccessType(accessType);
        for (BackupRepositoryStorage storage : storages) {
            request.addStorage(storage);
        }
        agent.verifyStorageAccess(request.build());
        return awaitResponse(headers);
    }

    private static BackupRepositoryStorage s3(int id, String bucket) {
        return storage(id, BackupStorageType.S3, Map.of("path", "/backups", "bucket", bucket, "endpoint", ENDPOINT,
                "region", "us-east-1", "key", "S3RVER", "keySecret", "S3RVER", "uriType", "path", "caFile", "s3rver-ca.crt"));
    }

    private static BackupRepositoryStorage posix(int id, String path) {
        return storage(id, BackupStorageType.POSIX, Map.of("path", path));
    }

    /**
     * Each map entry becomes one name/value config parameter; Map.of has no defined order, so the
     * parameter order can change between runs.
     */
    private static BackupRepositoryStorage storage(int id, BackupStorageType type, Map<String, String> params) {
        BackupRepositoryStorage.Builder storage = BackupRepositoryStorage.newBuilder().setStorageId(id).setStorageType(type);
        params.forEach((name, value) -> storage.addStorageConfig(
                BackupRepositoryStorageConfigParam.newBuilder().setName(name).setValue(value)));
        return storage.build();
    }

    private static String curl(String... args) throws Exception {
        // -s silences progress output, -f turns HTTP error statuses into a nonzero exit, and
        // --cacert trusts the endpoint's CA. The exit code is asserted, so any failed call fails
        // the test; stdout is read before waitFor.
        ProcessBuilder curl = new ProcessBuilder("curl", "-sf", "--cacert", S3_CA.toString());
        curl.command().addAll(List.of(args));
        Process process = curl.start();
        String out = new String(process.getInputStream().readAllBytes());
        assertThat(process.waitFor()).isZero();
        return out;
    }
}

/*
 * These tests drive the agent's S3 certificate gRPC calls end to end: saving a PEM file into the
 * certificates folder, reading its details back and copying it from the master. The save and copy
 * helpers send a request with fresh headers, then block on awaitResponse with the same headers to
 * collect the asynchronous answer. The details call is the exception: it answers directly or
 * throws a gRPC status error. Certificates come from a real openssl run, so openssl must be on
 * PATH. Every test writes to the shared CERTS folder, so names are random UUIDs to keep runs
 * apart.
 */
package io.arenadata.adbm.agent.handlers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

import ADBM.agent.CopyS3CertificateRequest;
import ADBM.agent.GetS3SslCertificatesDetailsRequest;
import ADBM.agent.S3CaCertDetails;
import ADBM.agent.SaveS3SslCertificateRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import com.google.protobuf.ByteString;

import io.arenadata.adbm.agent.AgentTest;
import io.grpc.StatusRuntimeException;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class S3CertificateTest extends AgentTest {
    /**
     * The assertions compare returned paths against this folder, so it has to match the folder the
     * agent is configured to save certificates into.
     */
    private static final Path CERTS = Path.of("target/test-data/s3-certs").toAbsolutePath();

    @Test
    void savedCertificateGivesItsDatesAndBytes() throws Exception {
        String name = UUID.randomUUID() + ".crt";
        byte[] pem = makeCertificate(30);
        AdbmGrpcResponse saved = save(name, pem);

        assertThat(saved.getSuccess()).isTrue();
        assertThat(new JsonObject(saved.getJsonBody()).getString("certificate_path")).isEqualTo(CERTS.resolve(name).toString());
        // A second save under the same name still reports success, but the next assertion shows
        // the first file's bytes are left in place.
        assertThat(save(name, makeCertificate(1)).getSuccess()).isTrue();
        assertThat(Files.readAllBytes(CERTS.resolve(name))).as("an existing file is kept").isEqualTo(pem);

        S3CaCertDetails details = agent.getS3SslCertificatesDetails(
                GetS3SslCertificatesDetailsRequest.newBuilder().setFilename(name).build()).getCertDetails();
        assertThat(details.getCertificate().toByteArray()).isEqualTo(pem);
        assertThat(details.getFilename()).isEqualTo(CERTS.resolve(name).toString());
        assertThat(details.getCreatedTimestamp()).isCloseTo(System.currentTimeMillis(), within(60_000L));
        // makeCertificate(30) passes -days 30, so notAfter minus notBefore is exactly 30 days; the
        // exact equality only holds if the created timestamp is the certificate's own start date
        // and not the file time.
        assertThat(details.getExpirationTimestamp() - details.getCreatedTimestamp()).isEqualTo(TimeUnit.DAYS.toMillis(30));
    }

    @Test
    void fileNamesLeavingTheCertificatesFolderAreRefused() throws Exception {
        AdbmGrpcResponse saved = save("../outside.crt", makeCertificate(1));

        assertThat(saved.getSuccess()).isFalse();
        assertThat(saved.getError(0).getMessage()).contains("points outside of directory");
        // resolveSibling points at the place "../outside.crt" would land, beside the certificates
        // folder, and proves nothing was written there.
        assertThat(Files.exists(CERTS.resolveSibling("outside.crt"))).isFalse();
        // The same relative escape is refused on the details call, which fails by throwing a
        // StatusRuntimeException instead of returning a failed response.
        assertThatThrownBy(() -> agent.getS3SslCertificatesDetails(
                GetS3SslCertificatesDetailsRequest.newBuilder().setFilename("../../../stubs/s3/run/certs/ca.crt").build()))
                .isInstanceOf(StatusRuntimeException.class).hasMessageContaining("points outside of directory");
    }

    @Test
    void certificateIsCopiedToTheSegmentHostsFromTheMaster() throws Exception {
        String name = UUID.randomUUID() + ".crt";
        save(name, makeCertificate(1));

        // Segment id -1 is the master here; the answer carries a "save <absolute path>" command
        // for the copied file.
        AdbmGrpcResponse copied = copy(name, -1);
        assertThat(copied.getSuccess()).isTrue();
        assertThat(copied.getCommands(0).getCommand()).isEqualTo("save " + CERTS.resolve(name));
        assertThat(Path.of(System.getProperty("user.home"), "arenadata_configs/tmp/adb_hosts.conf")).doesNotExist();

        // A file that does not exist fails in the gpscp step, and segment 0 is refused before any
        // copy is tried.
        assertThat(copy("missing.crt", -1).getError(0).getMessage()).contains("gpscp");
        assertThat(copy(name, 0).getError(0).getMessage()).contains("Only execution on master is allowed");
    }

    private AdbmGrpcResponse save(String name, byte[] certificate) throws Exception {
        Headers headers = headers(-1);
        agent.saveS3SslCertificate(SaveS3SslCertificateRequest.newBuilder().setHeaders(headers)
                .setFilename(name).setCertificate(ByteString.copyFrom(certificate)).build());
        return awaitResponse(headers);
    }

    private AdbmGrpcResponse copy(String name, int segmentId) throws Exception {
        Headers headers = headers(segmentId);
        agent.copyS3Certificate(CopyS3CertificateRequest.newBuilder().setHeaders(headers).setCaFile(name).build());
        return awaitResponse(headers);
    }

    /**
     * With no -out option the self-signed certificate PEM goes to stdout, and the key is discarded
     * to /dev/null; -nodes keeps openssl from prompting for a passphrase. Stdout is read fully
     * before waitFor so a full pipe cannot stall the process.
     */
    private static byte[] makeCertificate(int days) throws Exception {
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "/dev/null",
                "-subj", "/CN=adbm test", "-days", String.valueOf(days)).start();
        byte[] pem = openssl.getInputStream().readAllBytes();
        assertThat(openssl.waitFor()).isZero();
        return pem;
    }
}

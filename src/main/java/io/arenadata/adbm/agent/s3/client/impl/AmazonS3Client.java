/*
 * Talks to an S3-compatible store through the AWS SDK. verifyStorage writes and then deletes an
 * empty probe object to prove write and delete rights. getFile reads one object as UTF-8 text, and
 * remove deletes every object under a key prefix. Each public method builds its own AmazonS3 via
 * buildAmazonS3 from the S3Config it is given and shuts it down in a finally block, so no client
 * or connection is shared between calls. When the config names a CA file,
 * createClientConfigurationWithCA makes the client trust only that certificate for TLS.
 */
package io.arenadata.adbm.agent.s3.client.impl;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.http.conn.ssl.SdkTLSSocketFactory;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;

import io.arenadata.adbm.agent.exception.StorageVerificationException;
import io.arenadata.adbm.agent.s3.client.S3Client;
import io.arenadata.adbm.agent.s3.client.S3Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring bean that builds a new S3 client for every call from the S3Config passed in and shuts it
 * down when the call ends, so no connection state is kept between calls.
 */
@Component
public class AmazonS3Client implements S3Client {
    private final static Logger log = LoggerFactory.getLogger(AmazonS3Client.class);

    /**
     * createFileKey appends this when the path has no trailing slash.
     */
    private static final String PATH_SEPARATOR = "/";
    /**
     * Only this exact, case-sensitive uri type turns on path-style bucket addressing; any other
     * value, null included, leaves virtual-host style.
     */
    private static final String PATH_STYLE_URI_TYPE = "path";
    private static final String TEST_FILE_NAME = "verification-storage-test";
    /**
     * Both %s slots take the exception's message and its cause, so a missing cause prints as
     * "null".
     */
    private static final String PERMISSIONS_VERIFICATION_FAILED_MESSAGE = "Permissions verification failed: %s, cause: %s";

    /**
     * @see S3Client#verifyStorage
     */
    @Override
    public String verifyStorage(S3Config s3Config, String bucket, String path) {
        // This runs before the try, so a failure here, such as a null path, is not wrapped in
        // StorageVerificationException.
        String testFileKey = createFileKey(path, TEST_FILE_NAME);
        try {
            // Everything from building the client onward is inside the outer try, so SDK errors
            // and CA-loading errors all surface as StorageVerificationException.
            AmazonS3 amazonS3 = buildAmazonS3(s3Config);
            try {
                // The probe is an empty object. Putting it and then deleting it needs both write
                // and delete permission under the path, and the immediate delete leaves nothing
                // behind on success.
                amazonS3.putObject(bucket, testFileKey, "");
                amazonS3.deleteObject(bucket, testFileKey);
            } finally {
                // The client is shut down even when put or delete fails, and that failure still
                // reaches the outer catch afterwards.
                amazonS3.shutdown();
            }
            log.info("Successful verification with bucket - {} and path - {}}", bucket, path);
            // The result only describes the probe call, e.g. putObject("b",
            // "backups/verification-storage-test") for bucket b and path /backups.
            return String.format("putObject(\"%s\", \"%s\")", bucket, testFileKey);
        } catch (Exception e) {
            throw new StorageVerificationException(
                    String.format(PERMISSIONS_VERIFICATION_FAILED_MESSAGE, e.getMessage(), e.getCause()), e
            );
        }
    }

    @Override
    public String getFile(S3Config s3Config, String bucket, String path) throws Exception {
        // The client is built outside the try, so shutdown only runs once a client exists.
        AmazonS3 amazonS3 = buildAmazonS3(s3Config);
        log.debug("Reading file {}/{} from s3", bucket, path);
        // Closing the S3Object releases its HTTP connection; try-with-resources closes it before
        // the finally block shuts the client down.
        try (S3Object s3Object = amazonS3.getObject(bucket, path)) {
            // The whole object is read into memory as one String.
            return IOUtils.toString(s3Object.getObjectContent(), StandardCharsets.UTF_8);
        } finally {
            amazonS3.shutdown();
        }
    }

    @Override
    public void remove(S3Config s3Config, String bucket, String path) throws Exception {
        AmazonS3 amazonS3 = buildAmazonS3(s3Config);
        try {
            // listObjects treats path as a key prefix, so every object whose key starts with it is
            // deleted, not only an exact match; a truncated listing is continued page by page.
            ObjectListing files = amazonS3.listObjects(bucket, path);
            while (true) {
                files.getObjectSummaries().forEach(file -> {
                    log.debug("Deleting file {}/{} from s3", bucket, path);
                    amazonS3.deleteObject(file.getBucketName(), file.getKey());
                });
                // isTruncated is true while more pages remain; listNextBatchOfObjects fetches the
                // next page using the marker held in the previous listing.
                if (!files.isTruncated()) {
                    break;
                }
                files = amazonS3.listNextBatchOfObjects(files);
            }
        } finally {
            amazonS3.shutdown();
        }
    }

    /**
     * Credentials, endpoint and region come straight from the config; the region is used as the
     * signing region for the custom endpoint.
     */
    AmazonS3 buildAmazonS3(S3Config s3Config) {
        AmazonS3ClientBuilder clientBuilder = AmazonS3ClientBuilder
                .standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(s3Config.getKey(), s3Config.getKeySecret())))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(s3Config.getEndpoint(), s3Config.getRegion()))
                .withPathStyleAccessEnabled(PATH_STYLE_URI_TYPE.equals(s3Config.getUriType()));

        // A null or blank CA file keeps the SDK's default TLS trust; otherwise the client trusts
        // only the given certificate.
        if (Strings.isNotBlank(s3Config.getCaFile())) {
            clientBuilder = clientBuilder.withClientConfiguration(
                    createClientConfigurationWithCA(s3Config.getCaFile(), s3Config.getCaDirectory()));
        }

        return clientBuilder.build();
    }

    /**
     * Joins path and fileName with one slash between them and strips one leading slash, because S3
     * keys are not rooted. For example, "/backups" gives "backups/<name>", and "" becomes "/" and
     * then "", giving just "<name>". Only one slash is stripped, so "//a" gives "/a/<name>".
     */
    String createFileKey(String path, String fileName) {
        String resultPath = path;
        if (!resultPath.endsWith(PATH_SEPARATOR)) {
            resultPath = resultPath.concat(PATH_SEPARATOR);
        }
        if (resultPath.startsWith(PATH_SEPARATOR)) {
            resultPath = resultPath.substring(1);
        }

        return resultPath.concat(fileName);
    }

    ClientConfiguration createClientConfigurationWithCA(String caFile, String caDirectory) {
        Path caPath;
        // With no directory the CA file path is used as given; otherwise it is resolved inside the
        // directory.
        if (caDirectory == null) {
            caPath = Paths.get(caFile);
        } else {
            caPath = Paths.get(caDirectory, caFile);
        }
        try (InputStream is = Files.newInputStream(caPath)) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // generateCertificate reads only the first certificate from the stream, so any further
            // certificates in the file are ignored.
            X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(is);
            String alias = cert.getSubjectX500Principal().getName();

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initialises an empty key store; setCertificateEntry would throw on an
            // uninitialised one.
            keyStore.load(null);
            // The subject DN serves as the alias. The store holds only this one entry, so this
            // client does not trust the JVM's default CA list.
            keyStore.setCertificateEntry(alias, cert);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            // The Apache HttpClient verifier still checks host names against the server
            // certificate.
            SdkTLSSocketFactory tlsSocketFactory = new SdkTLSSocketFactory(sslContext, new DefaultHostnameVerifier());

            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.getApacheHttpClientConfig().setSslSocketFactory(tlsSocketFactory);
            return clientConfiguration;
        } catch (Exception e) {
            // This reuses the verification message, so a bad CA file shows up as a permissions
            // verification failure from getFile and remove as well as from verifyStorage.
            throw new StorageVerificationException(
                    String.format(PERMISSIONS_VERIFICATION_FAILED_MESSAGE, e.getMessage(), e.getCause()), e
            );
        }
    }
}

/*
 * Declares S3 operations for checking a bucket and catalog, reading a file and removing a path;
 * each operation takes the connection settings.
 */
package io.arenadata.adbm.agent.s3.client;

public interface S3Client {
    String verifyStorage(S3Config config, String bucketName, String dataCatalog);

    String getFile(S3Config config, String bucket, String path) throws Exception;

    void remove(S3Config config, String bucket, String path) throws Exception;
}

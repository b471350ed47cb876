package io.arenadata.adbm.agent.service.operation;

import ADBM.agent.CopyS3CertificateRequest;
import ADBM.agent.GetS3CaCertResponse;
import ADBM.agent.GetS3SslCertificatesDetailsRequest;
import ADBM.agent.SaveS3SslCertificateRequest;
import ADBM.common.AdbmGrpcResponse;

import io.vertx.core.Future;

/**
 * Keeps the S3 storage CA certificates in the certificates directory of the host.
 */
public interface S3SslCertificateService {
    /**
     * Copies a saved certificate from the master to the same path on every segment host
     */
    Future<AdbmGrpcResponse> copy(CopyS3CertificateRequest request);

    /**
     * Writes the certificate file unless a file of that name already exists
     */
    Future<AdbmGrpcResponse> save(SaveS3SslCertificateRequest request);

    /**
     * Reads a saved certificate with its validity dates
     */
    Future<GetS3CaCertResponse> get(GetS3SslCertificatesDetailsRequest request);
}

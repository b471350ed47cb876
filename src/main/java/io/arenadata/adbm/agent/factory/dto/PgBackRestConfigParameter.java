/*
 * Immutable bundle of an ApplyBackupConfigRequest with a config file path and an S3 certificate
 * path. Its equals and hashCode compare all three fields.
 */
package io.arenadata.adbm.agent.factory.dto;

import ADBM.agent.ApplyBackupConfigRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
@Getter
public class PgBackRestConfigParameter {
    private final ApplyBackupConfigRequest request;
    private final String configPath;
    private final String s3CertPath;

    public PgBackRestConfigParameter(ApplyBackupConfigRequest request, String configPath, String s3CertPath) {
        this.request = request;
        this.configPath = configPath;
        this.s3CertPath = s3CertPath;
    }
}

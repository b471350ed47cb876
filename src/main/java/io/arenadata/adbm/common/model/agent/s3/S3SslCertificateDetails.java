/*
 * Holds one certificate file's name and raw bytes with two long timestamps; Lombok's equals
 * compares the bytes by content.
 */
package io.arenadata.adbm.common.model.agent.s3;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class S3SslCertificateDetails {
    private long expirationTimestamp;
    private long createdTimestamp;
    private String filename;
    private byte[] certificate;
}

/*
 * Binds server.storage.s3.certs into a component holding one field, the certificates directory
 * path.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties("server.storage.s3.certs")
public class S3SslCertificateProperties {
    private String directoryPath;
}

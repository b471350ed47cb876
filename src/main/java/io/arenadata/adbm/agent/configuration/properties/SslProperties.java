package io.arenadata.adbm.agent.configuration.properties;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from the server.ssl.* keys.
 */
@Component
@ConfigurationProperties("server.ssl")
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class SslProperties {
    boolean enabled;
    String keyStore;
    String keyStoreType;
    String keyStorePassword;
    String trustStore;
    String trustStoreType;
    String trustStorePassword;
    String clientAuth;

    // Strips a resource prefix such as "classpath:" from the location
    public void setKeyStore(String keyStore) {
        // Keeps only the text after the first colon and before any second one; a null location
        // throws.
        this.keyStore = keyStore.contains(":") ? keyStore.split(":")[1] : keyStore;
    }

    // Strips a resource prefix such as "classpath:" from the location
    public void setTrustStore(String trustStore) {
        // Same prefix handling as the key store location.
        this.trustStore = trustStore.contains(":") ? trustStore.split(":")[1] : trustStore;
    }
}

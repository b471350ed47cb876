/*
 * Immutable S3 connection settings with value-based equality, built through a Lombok builder or
 * constructor. Lombok null-checks the five fields marked @NonNull and throws NullPointerException;
 * the CA file and CA directory may be null.
 */
package io.arenadata.adbm.agent.s3.client;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@Builder
public class S3Config {
    @NonNull
    private final String endpoint;
    @NonNull
    private final String region;
    @NonNull
    private final String key;
    @NonNull
    private final String keySecret;
    @NonNull
    private final String uriType;
    private final String caFile;
    private final String caDirectory;
}

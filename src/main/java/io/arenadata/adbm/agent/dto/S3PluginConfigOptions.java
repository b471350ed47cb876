/*
 * Jackson renames the credential and certificate fields, and NON_NULL leaves any unset option out
 * of the output instead of writing it as null.
 */
package io.arenadata.adbm.agent.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The "options" of a gpbackup_s3_plugin config file, under the plugin's key names.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class S3PluginConfigOptions {
    private String endpoint;
    @JsonProperty("aws_access_key_id")
    private String key;
    @JsonProperty("aws_secret_access_key")
    private String secret;
    private String bucket;
    private String folder;
    /**
     * A null region is omitted from the serialized options.
     */
    private String region;
    @JsonProperty("server_certificate")
    private String serverCertificate;
    /**
     * "on" or "off".
     */
    private String encryption;
}

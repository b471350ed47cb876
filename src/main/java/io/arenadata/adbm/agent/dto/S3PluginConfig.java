/*
 * Binds the generic plugin configuration to S3PluginConfigOptions, and Lombok's equality includes
 * the parent's path and options.
 */
package io.arenadata.adbm.agent.dto;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString
public class S3PluginConfig extends PluginConfig<S3PluginConfigOptions> {
    public S3PluginConfig(String executablePath, S3PluginConfigOptions s3PluginConfigOptions) {
        super(executablePath, s3PluginConfigOptions);
    }
}

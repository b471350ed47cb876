/*
 * Two paths, to an executable and to a config file; Lombok generates accessors and constructors.
 */
package io.arenadata.adbm.common.model.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class S3PluginConfigResponse {
    private String executablePath;
    private String configPath;
}

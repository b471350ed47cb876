/*
 * Holds an executable path plus an options object whose type each subclass fixes.
 */
package io.arenadata.adbm.agent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public abstract class PluginConfig<Options> {
    /**
     * Jackson maps this field to the all-lowercase key.
     */
    @JsonProperty("executablepath")
    private String executablePath;
    private Options options;
}

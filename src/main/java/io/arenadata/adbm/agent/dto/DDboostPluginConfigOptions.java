/*
 * Jackson maps the multi-word fields to snake_case keys. The no-argument constructor serves
 * deserialization, and the all-argument one takes the fields in declaration order.
 */
package io.arenadata.adbm.agent.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The "options" of an adb_ddp_plugin config file.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DDboostPluginConfigOptions {
    private String hostname;
    private String username;
    private String password;
    @JsonProperty("storage_unit")
    private String storageUnit;
    private String directory;
    /**
     * Both buffer sizes are primitives, so an absent key reads as zero.
     */
    @JsonProperty("write_buffer_size")
    private int writeBufferSize;
    @JsonProperty("read_buffer_size")
    private int readBufferSize;
}

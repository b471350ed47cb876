/*
 * Jackson binds the repository block inside Info to this class. Unknown JSON fields are ignored
 * and null fields are not written. Lombok generates the accessors, equality and the constructors.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.backupconfig;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * Sizes of a backup in the repository in bytes.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "delta",
        "size"
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Repository implements Serializable {
    // Long wrappers keep a missing value null instead of zero.
    @JsonProperty("delta")
    private Long delta;
    @JsonProperty("size")
    private Long size;
    // Fixed, so that Java serialization stays compatible across recompiles.
    private final static long serialVersionUID = 7004551738119402286L;
}

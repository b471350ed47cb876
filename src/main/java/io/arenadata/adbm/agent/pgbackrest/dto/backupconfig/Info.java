/*
 * Jackson binds the info block of a backup entry to this class. Unknown JSON fields are ignored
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
 * Sizes of a backup in bytes: of the database (size, delta) and in the repository.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "delta",
        "repository",
        "size"
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Info implements Serializable {
    // Long rather than long, so a value absent from the JSON stays null instead of zero.
    @JsonProperty("delta")
    private Long delta;
    // The nested repository sizes, which are kept apart from the database sizes at this level.
    @JsonProperty("repository")
    private Repository repository;
    @JsonProperty("size")
    private Long size;
    // Fixed, so that Java serialization stays compatible across recompiles.
    private final static long serialVersionUID = -1473606355062170418L;
}

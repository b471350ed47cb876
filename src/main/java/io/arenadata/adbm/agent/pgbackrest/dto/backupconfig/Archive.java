/*
 * Jackson binds one archive entry of pgBackRest's info JSON to this class. Lombok generates the
 * accessors, equals, hashCode and both constructors. Null fields are left out when writing, and
 * unknown JSON fields are skipped when reading.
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
 * An archive (WAL) range of a stanza in pgBackRest's info output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "database",
        "id",
        "max",
        "min"
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Archive implements Serializable {
    // The database that this archive range belongs to.
    @JsonProperty("database")
    private Database database;
    @JsonProperty("id")
    private String id;
    // Max and min are kept as the raw strings from the JSON; they are not parsed.
    @JsonProperty("max")
    private String max;
    @JsonProperty("min")
    private String min;
    // Fixed, so that Java serialization stays compatible across recompiles of this class.
    private final static long serialVersionUID = 2614079420176183306L;
}

/*
 * Jackson binds the backrest block of a backup entry in pgBackRest's info JSON to this class. Null
 * fields are omitted on output and unknown fields are ignored on input. Lombok provides the
 * accessors and the constructors.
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
 * The pgBackRest version and format that made a backup.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "format",
        "version"
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Backrest implements Serializable {
    // Format is numeric, while version stays the string that pgBackRest reports.
    @JsonProperty("format")
    private Integer format;
    @JsonProperty("version")
    private String version;
    // Fixed, so that serialized instances stay readable after this class is recompiled.
    private final static long serialVersionUID = 5733150921735218844L;
}

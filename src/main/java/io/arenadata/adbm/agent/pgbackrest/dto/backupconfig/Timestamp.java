/*
 * Jackson binds the timestamp block of a backup entry to this class. Unknown JSON fields are
 * ignored and null fields are omitted on output. Lombok generates the accessors and the
 * constructors.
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
 * Start and stop of a backup in epoch seconds.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "start",
        "stop"
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Timestamp implements Serializable {
    // Long wrappers let a missing start or stop stay null instead of zero.
    @JsonProperty("start")
    private Long start;
    @JsonProperty("stop")
    private Long stop;
    // Fixed, so that serialized forms survive recompiles of this class.
    private final static long serialVersionUID = -6020262364211786312L;
}

/*
 * Holds a start and stop value as strings under the JSON fields "start" and "stop", written in
 * that order; nulls are omitted and unknown fields ignored.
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

@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonPropertyOrder({
        "start",
        "stop"
})
@JsonIgnoreProperties(ignoreUnknown = true)

public class Lsn implements Serializable {
    // Both bounds are plain strings, so no parsing or ordering check between start and stop
    // happens here.
    @JsonProperty("start")
    private String start;
    @JsonProperty("stop")
    private String stop;
    private final static long serialVersionUID = 8813558623189399548L;

    public Lsn withStart(String start) {
        this.start = start;
        return this;
    }

    public Lsn withStop(String stop) {
        this.stop = stop;
        return this;
    }
}

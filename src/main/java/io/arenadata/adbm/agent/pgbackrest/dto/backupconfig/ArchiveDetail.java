/*
 * Holds a start and stop pair of strings bound to JSON through Jackson, with fluent with-methods
 * for filling it in code.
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
@JsonPropertyOrder({
        "start",
        "stop"
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ArchiveDetail implements Serializable {

    @JsonProperty("start")
    private String start;
    @JsonProperty("stop")
    private String stop;
    private final static long serialVersionUID = 8813558623189399548L;

    // Sets the field on this same instance and returns it so calls can chain; no new object is
    // made, unlike a builder.
    public ArchiveDetail withStart(String start) {
        this.start = start;
        return this;
    }

    public ArchiveDetail withStop(String stop) {
        this.stop = stop;
        return this;
    }

}

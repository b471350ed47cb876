/*
 * Wraps one nullable Boolean bound to the JSON key held; a null value is dropped on writing
 * because of the NON_NULL rule, so an absent flag and an unset flag serialize the same way.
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
        "held"
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BackupDetail implements Serializable {

    @JsonProperty("held")
    private Boolean held;
    private final static long serialVersionUID = -3790809082090624940L;

    public BackupDetail withHeld(Boolean held) {
        this.held = held;
        return this;
    }

}

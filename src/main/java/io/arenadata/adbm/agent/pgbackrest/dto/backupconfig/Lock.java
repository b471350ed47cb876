/*
 * Wraps a single BackupDetail under the JSON field "backup"; a null backup is omitted on output
 * and unknown fields are ignored on input.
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
@JsonPropertyOrder("backup")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Lock implements Serializable {
    @JsonProperty("backup")
    private BackupDetail backup;

    private final static long serialVersionUID = 4201590162734886072L;

    /**
     * Stores the given BackupDetail reference itself, not a copy, and returns this for chaining.
     */
    public Lock withBackup(BackupDetail backup) {
        this.backup = backup;
        return this;
    }
}

/*
 * Carries the same two nullable integers as Database, id and repo key, under the same JSON names
 * and order, as a separate serializable type with its own serialVersionUID.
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
        "id",
        "repo-key"
})
@JsonIgnoreProperties(ignoreUnknown = true)

public class DatabaseDetail implements Serializable {
    // With NON_NULL inclusion, a null id or repo key is dropped from the written JSON rather than
    // emitted as null.
    @JsonProperty("id")
    private Integer id;
    @JsonProperty("repo-key")
    private Integer repoKey;
    private final static long serialVersionUID = -5866393715887258683L;

    public DatabaseDetail withId(Integer id) {
        this.id = id;
        return this;
    }

    public DatabaseDetail withRepoKey(Integer repoKey) {
        this.repoKey = repoKey;
        return this;
    }
}

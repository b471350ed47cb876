/*
 * Carries an integer id and repo key bound to the JSON fields "id" and "repo-key"; Lombok
 * generates accessors, equals, hashCode and both constructors.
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
 * Null fields are omitted on output, and unknown input fields are ignored instead of failing
 * deserialization.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonPropertyOrder({
        "id",
        "repo-key"
})
@JsonIgnoreProperties(ignoreUnknown = true)

public class Database implements Serializable {
    @JsonProperty("id")
    private Integer id;
    @JsonProperty("repo-key")
    private Integer repoKey;
    private final static long serialVersionUID = 8314972097817288685L;

    // Mutates this instance and returns it, so calls can chain.
    public Database withId(Integer id) {
        this.id = id;
        return this;
    }

    public Database withRepoKey(Integer repoKey) {
        this.repoKey = repoKey;
        return this;
    }
}

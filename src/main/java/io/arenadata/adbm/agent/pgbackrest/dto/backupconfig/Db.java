/*
 * Describes a database entry by id, repo key, system id and version string, bound to the
 * hyphenated JSON names and written in the listed order; Lombok supplies accessors and
 * constructors, and the with-methods chain.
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
        "repo-key",
        "system-id",
        "version"
})
@JsonIgnoreProperties(ignoreUnknown = true)

public class Db implements Serializable {
    @JsonProperty("id")
    private Integer id;
    @JsonProperty("repo-key")
    private Integer repoKey;
    // The system id is held as a Long, so values beyond the int range still fit.
    @JsonProperty("system-id")
    private Long systemId;
    // The version stays a string, kept exactly as it appears in the JSON.
    @JsonProperty("version")
    private String version;
    private final static long serialVersionUID = -3541493024572206765L;

    public Db withId(Integer id) {
        this.id = id;
        return this;
    }

    public Db withRepoKey(Integer repoKey) {
        this.repoKey = repoKey;
        return this;
    }

    public Db withSystemId(Long systemId) {
        this.systemId = systemId;
        return this;
    }

    public Db withVersion(String version) {
        this.version = version;
        return this;
    }
}

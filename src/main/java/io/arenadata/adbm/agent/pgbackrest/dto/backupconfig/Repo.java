/*
 * Jackson binds one repository entry of pgBackRest's info JSON to this class. Unknown fields are
 * ignored and null fields are omitted on output. Lombok supplies the accessors, equality and the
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
 * A repository of a stanza with its status.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "cipher",
        "key",
        "status"
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Repo implements Serializable {
    @JsonProperty("cipher")
    private String cipher;
    // The numeric key of this repository within the stanza.
    @JsonProperty("key")
    private Integer key;
    // Uses the same StatusDetail type as a stanza; its lock is left null here.
    @JsonProperty("status")
    private StatusDetail status;
    // Fixed, so that Java serialization stays compatible when the class is recompiled.
    private final static long serialVersionUID = 3162591128553356171L;
}

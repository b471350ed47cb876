/*
 * Jackson binds a status object of pgBackRest's info JSON to this class. Unknown fields are
 * ignored and null fields are omitted when written. Lombok provides the accessors, equality and
 * both constructors.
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
 * Status of a stanza or a repository; lock is reported for a stanza only.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "code",
        "lock",
        "message"
})
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class StatusDetail implements Serializable {
    // pgBackRest's numeric status code; the message gives the matching text.
    @JsonProperty("code")
    private Integer code;
    // Null when the JSON has no lock, as for a repository.
    @JsonProperty("lock")
    private Lock lock;
    @JsonProperty("message")
    private String message;
    // Fixed, so that Java serialization stays compatible across recompiles.
    private final static long serialVersionUID = -2489961315637616049L;
}

/*
 * Mutable request carrier with a generic body; Lombok generates accessors, equals, hashCode,
 * toString, and no-argument and all-argument constructors.
 */
package io.arenadata.adbm.agent.dao.rocksDb.model;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class MessageRequest<T> {
    private String requestId;
    private T body;
    private String headers;
    private Set<String> stanzaNames;
}

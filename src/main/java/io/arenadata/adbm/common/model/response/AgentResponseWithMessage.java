/*
 * A message paired with a list of stanza names; Lombok generates accessors, equals and both
 * constructors.
 */
package io.arenadata.adbm.common.model.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AgentResponseWithMessage {
    private String message;
    private List<String> stanzaList;
}

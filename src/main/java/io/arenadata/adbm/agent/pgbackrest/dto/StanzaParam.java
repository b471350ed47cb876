package io.arenadata.adbm.agent.pgbackrest.dto;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;

/**
 * Combination of stanza and PG segment id
 */
@AllArgsConstructor
@Getter
@EqualsAndHashCode
public class StanzaParam {
    /**
     * Stanza.
     */
    @NonNull
    private final String stanza;

    /**
     * PG segment id.
     */
    private final int segmentId;
}

/*
 * An immutable config holding only a stream id, whose getType always returns STREAM so it can be
 * told apart through the PgBackRestConfig interface.
 */
package io.arenadata.adbm.agent.pgbackrest.dto.config;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Stream config
 */
@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public class PgBackRestStreamConfig implements PgBackRestConfig {
    private final int streamId;

    @Override
    public PgBackRestConfigType getType() {
        return PgBackRestConfigType.STREAM;
    }
}

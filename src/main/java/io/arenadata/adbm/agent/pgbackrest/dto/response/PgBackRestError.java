package io.arenadata.adbm.agent.pgbackrest.dto.response;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * pgBackRest's exit code and error output.
 */
@Data
@AllArgsConstructor
public class PgBackRestError {
    private final int code;
    private final String message;
}

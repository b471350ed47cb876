/*
 * Immutable holder for the exit code and the captured stdout and stderr text of one finished
 * pgbackrest command.
 */
package io.arenadata.adbm.agent.pgbackrest.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PgBackRestProcessResult {

    private final int exitCode;

    private final String outMessage;

    private final String errMessage;

}

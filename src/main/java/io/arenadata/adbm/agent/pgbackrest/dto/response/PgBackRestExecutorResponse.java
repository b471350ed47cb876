package io.arenadata.adbm.agent.pgbackrest.dto.response;

import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Result of one pgBackRest run: successMessage is its standard output, errorMessage its error
 * output (set on ERROR only).
 */
@Builder
@Getter
@ToString
public class PgBackRestExecutorResponse {
    private final PgBackRestExecutorStatus status;
    private final int exitCode;
    private final String successMessage;
    private final String errorMessage;
    private final String command;
}

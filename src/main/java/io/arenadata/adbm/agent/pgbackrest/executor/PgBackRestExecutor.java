package io.arenadata.adbm.agent.pgbackrest.executor;

import io.arenadata.adbm.agent.pgbackrest.dto.request.PgBackRestRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.PgBackRestExecutorResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;

/**
 * Runs one pgBackRest command; the client picks the executor by its command type.
 */
public interface PgBackRestExecutor {
    PgBackRestExecutorResponse execute(PgBackRestRequest request);

    PgBackRestCommandType getCommandType();
}

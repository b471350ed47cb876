/*
 * Declares one call per pgBackRest command that the agent uses. Each call takes the request DTO
 * for its command and returns a response DTO with the status, the error and the command line that
 * ran. Some commands add output such as backup infos, a backup label or a message. Three commands
 * need nothing beyond status and error, so they share the plain BaseResponse type.
 */
package io.arenadata.adbm.agent.pgbackrest.client;

import io.arenadata.adbm.agent.pgbackrest.dto.request.CheckStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CreateStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.ResumeBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StanzaDeleteRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyRestorePointRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.BaseResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CleanupBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.ResumeBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartRestoreResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.TerminateResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.VerifyRestorePointResponse;

/**
 * Runs pgBackRest commands and maps their results to typed responses. Blocking: callers run it
 * off the event loop.
 */
public interface PgBackRestClient {
    /**
     * The response carries the parsed backup infos of the stanza, read from the command output.
     */
    GetBackupInfoResponse info(GetBackupInfoRequest request);

    /**
     * Returns the command output as a message, along with a list of the commands that ran.
     */
    CleanupBackupResponse expire(CleanupBackupRequest request);

    TerminateResponse stop(TerminateRequest request);

    /**
     * Takes a ResumeBackupRequest and is the counterpart of stop, which takes a TerminateRequest.
     */
    ResumeBackupResponse start(ResumeBackupRequest request);

    /**
     * Returns a plain BaseResponse, as createStanza and check do, because there is no payload
     * beyond status, error and command.
     */
    BaseResponse stanzaDelete(StanzaDeleteRequest request);

    BaseResponse createStanza(CreateStanzaRequest request);

    BaseResponse check(CheckStanzaRequest request);

    VerifyRestorePointResponse verify(VerifyRestorePointRequest request);

    /**
     * The response also carries the label of the new backup when the output reports one.
     */
    StartBackupResponse backup(StartBackupRequest request);

    StartRestoreResponse restore(StartRestoreRequest request);
}

/*
 * Carries out each pgBackRest call by finding the injected executor whose command type matches,
 * running the request through it, and wrapping the executor response in that command's response
 * type. Every response carries the request's stanza param, the executor status and the command. It
 * also carries a PgBackRestError, which is built only when the status is ERROR. Only two commands
 * read the output in depth: info parses a JSON array of BackupInfo, and backup pulls the new
 * backup label out of the log lines. No state is kept between calls.
 */
package io.arenadata.adbm.agent.pgbackrest.client.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.backupconfig.BackupInfo;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CheckStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CleanupBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CreateStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.PgBackRestRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.ResumeBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StanzaDeleteRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartBackupRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.StartRestoreRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.TerminateRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.VerifyRestorePointRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.BaseResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.CleanupBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.PgBackRestError;
import io.arenadata.adbm.agent.pgbackrest.dto.response.PgBackRestExecutorResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.ResumeBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartBackupResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.StartRestoreResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.TerminateResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.VerifyRestorePointResponse;
import io.arenadata.adbm.agent.pgbackrest.executor.PgBackRestExecutor;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestCommandType;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.agent.utils.ProcessUtil;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Runs each request through the executor registered for its command type and turns the executor
 * result into the typed response of that command, tagged with the request's stanza.
 */
@Component
public class PgBackRestClientImpl implements PgBackRestClient {
    private static final Logger log = LoggerFactory.getLogger(PgBackRestClientImpl.class);
    /**
     * This text comes before the label on the output line that backup scans; the label is
     * everything after it, trimmed.
     */
    private static final String BACKUP_LABEL_MARKER = "new backup label = ";

    /**
     * getExecutor scans this list on every call and takes the first match. If two executors share
     * a command type, only the first in the list is ever used.
     */
    private final List<PgBackRestExecutor> executors;
    /**
     * Used only by parseBackupInfo.
     */
    private final ObjectMapper objectMapper;

    public PgBackRestClientImpl(List<PgBackRestExecutor> executors, ObjectMapper objectMapper) {
        this.executors = executors;
        this.objectMapper = objectMapper;
    }

    /**
     * On OK the JSON array of standard output becomes the backup infos, each tagged with the
     * backup config it was read with.
     */
    @Override
    public GetBackupInfoResponse info(GetBackupInfoRequest request) {
        PgBackRestExecutorResponse response = execute(request, PgBackRestCommandType.GET_BACKUP_INFO);
        // A non-OK status leaves the backup infos null rather than an empty list, so callers read
        // them only after checking the status.
        List<BackupInfo> backupInfo = response.getStatus() == PgBackRestExecutorStatus.OK
                ? parseBackupInfo(request, response.getSuccessMessage())
                : null;
        return new GetBackupInfoResponse(request.getStanzaParam(), response.getStatus(), backupInfo,
                request.getStanzaPrefix(), getError(response), response.getCommand());
    }

    private List<BackupInfo> parseBackupInfo(GetBackupInfoRequest request, String output) {
        // The JSON is taken from the first '[' up to the last occurrence of ProcessUtil's exit
        // code prefix. For example, with text before the array and the prefix after it, only the
        // array and any whitespace around it remain. If either marker is missing, indexOf or
        // lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException, which is
        // not caught below.
        String json = output.substring(output.indexOf('['), output.lastIndexOf(ProcessUtil.PGBACKREST_EXIT_CODE_PREFIX));
        try {
            // The anonymous TypeReference keeps the element type of the list, so Jackson builds
            // BackupInfo objects instead of maps.
            List<BackupInfo> backupInfo = objectMapper.readValue(json, new TypeReference<List<BackupInfo>>() {
            });
            // Only a PgBackRestBackupConfig provides a backup config id and a repo hash; infos
            // read with any other config are returned without them.
            if (request.getConfig() instanceof PgBackRestBackupConfig) {
                PgBackRestBackupConfig config = (PgBackRestBackupConfig) request.getConfig();
                backupInfo.forEach(info -> info.withBackupConfigId(config.getBackupConfigId()).withRepoHash(config.getRepoHash()));
            }
            return backupInfo;
        } catch (JsonProcessingException e) {
            // A parse error becomes an unchecked exception that carries the extracted JSON. It
            // propagates out of info instead of turning into an ERROR response.
            throw new IllegalStateException("Failed to parse pgbackrest info output: " + json, e);
        }
    }

    @Override
    public CleanupBackupResponse expire(CleanupBackupRequest request) {
        PgBackRestExecutorResponse response = execute(request, PgBackRestCommandType.CLEANUP_BACKUP);
        // CleanupBackupResponse takes a list of commands, so the single command that ran is
        // wrapped in a one-element list.
        return new CleanupBackupResponse(request.getStanzaParam(), response.getStatus(), response.getSuccessMessage(),
                getError(response), Collections.singletonList(response.getCommand()));
    }

    @Override
    public TerminateResponse stop(TerminateRequest request) {
        PgBackRestExecutorResponse response = execute(request, PgBackRestCommandType.TERMINATE);
        // The output is passed on as the message whatever the status is.
        return new TerminateResponse(request.getStanzaParam(), response.getStatus(), response.getSuccessMessage(),
                getError(response), response.getCommand());
    }

    @Override
    public ResumeBackupResponse start(ResumeBackupRequest request) {
        PgBackRestExecutorResponse response = execute(request, PgBackRestCommandType.RESUME_BACKUP);
        // As with stop, the output is kept as the message whatever the status is.
        return new ResumeBackupResponse(request.getStanzaParam(), response.getStatus(), response.getSuccessMessage(),
                getError(response), response.getCommand());
    }

    @Override
    public BaseResponse stanzaDelete(StanzaDeleteRequest request) {
        // stanzaDelete, createStanza and check need no output, so all three use getBaseResponse.
        return getBaseResponse(request, execute(request, PgBackRestCommandType.STANZA_DELETE));
    }

    @Override
    public BaseResponse createStanza(CreateStanzaRequest request) {
        return getBaseResponse(request, execute(request, PgBackRestCommandType.CREATE_STANZA));
    }

    @Override
    public BaseResponse check(CheckStanzaRequest request) {
        return getBaseResponse(request, execute(request, PgBackRestCommandType.CHECK_STANZA));
    }

    @Override
    public VerifyRestorePointResponse verify(VerifyRestorePointRequest request) {
        PgBackRestExecutorResponse response = execute(request, PgBackRestCommandType.VERIFY_RESTORE_POINT);
        return new VerifyRestorePointResponse(request.getStanzaParam(), response.getStatus(), response.getSuccessMessage(),
                getError(response), response.getCommand());
    }

    /**
     * The label is read from the line pgBackRest prints at console log level info or higher; it
     * is null when the output has no such line.
     */
    @Override
    public StartBackupResponse backup(StartBackupRequest request) {
        PgBackRestExecutorResponse response = execute(request, PgBackRestCommandType.START_BACKUP);
        // Takes the first output line that contains the marker and keeps the trimmed text after
        // it. For example, "INFO: new backup label = abcF" gives "abcF". A null output or no
        // matching line gives a null label.
        String backupLabel = Optional.ofNullable(response.getSuccessMessage())
                .flatMap(output -> output.lines()
                        .filter(line -> line.contains(BACKUP_LABEL_MARKER))
                        .map(line -> line.substring(line.indexOf(BACKUP_LABEL_MARKER) + BACKUP_LABEL_MARKER.length()).trim())
                        .findFirst())
                .orElse(null);
        log.debug("Backup label of stanza {}: {}", request.getStanzaParam().getStanza(), backupLabel);
        return new StartBackupResponse(request.getStanzaParam(), backupLabel, response.getStatus(), getError(response),
                response.getCommand());
    }

    @Override
    public StartRestoreResponse restore(StartRestoreRequest request) {
        PgBackRestExecutorResponse response = execute(request, PgBackRestCommandType.START_RESTORE);
        // Set, target and databases are copied from the request, not read from the pgBackRest
        // output.
        return new StartRestoreResponse(request.getStanzaParam(), request.getSet(), request.getTarget(), response.getStatus(),
                response.getSuccessMessage(), request.getDatabases(), getError(response), response.getCommand());
    }

    private BaseResponse getBaseResponse(PgBackRestRequest request, PgBackRestExecutorResponse response) {
        return new BaseResponse(request.getStanzaParam(), response.getStatus(), getError(response), response.getCommand());
    }

    private PgBackRestError getError(PgBackRestExecutorResponse response) {
        // The exit code and error message are kept only for ERROR; every other status gives a null
        // error.
        return response.getStatus() == PgBackRestExecutorStatus.ERROR
                ? new PgBackRestError(response.getExitCode(), response.getErrorMessage())
                : null;
    }

    private PgBackRestExecutorResponse execute(PgBackRestRequest request, PgBackRestCommandType commandType) {
        // A null request throws UnsupportedOperationException naming the command type, before any
        // executor is looked up. If the executor itself returns null, Optional.map gives an empty
        // result and the same exception is thrown. Exceptions from the executor pass through
        // unwrapped.
        return Optional.ofNullable(request)
                .map(in -> getExecutor(commandType).execute(in))
                .orElseThrow(() -> new UnsupportedOperationException(String.format("Request to run command [ %s ] is null", commandType)));
    }

    private PgBackRestExecutor getExecutor(PgBackRestCommandType commandType) {
        // Finds the executor by a linear scan on command type, taking the first match. If no
        // executor matches, an UnsupportedOperationException is thrown naming the command type.
        return executors.stream().filter(it -> it.getCommandType() == commandType)
                .findFirst()
                .orElseThrow(() -> new UnsupportedOperationException(String.format("PgBackRest executor for command [ %s ] is not supported", commandType)));
    }
}

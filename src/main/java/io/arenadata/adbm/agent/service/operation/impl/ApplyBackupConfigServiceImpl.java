package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.ApplyBackupConfigRequest;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestBackupConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CheckStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.request.CreateStanzaRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.BaseResponse;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.ApplyBackupConfigService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import static io.arenadata.adbm.agent.pgbackrest.model.AgentCommands.CREATE_PGBACKREST_CONFIG_TEMPLATE;
import static io.arenadata.adbm.agent.pgbackrest.model.AgentCommands.CREATE_SYMLINK_TO_PGBACKREST_CONFIG_TEMPLATE;

/**
 * Applies a backup config: writes its pgBackRest config file for the request's timeline, makes it
 * the linked (active) one, then creates and checks each stanza in parallel. The file and link
 * commands are reported on the dispatcher, the stanza commands on their segments.
 */
@Service
@RequiredArgsConstructor
public class ApplyBackupConfigServiceImpl implements ApplyBackupConfigService {
    private static final Logger log = LoggerFactory.getLogger(ApplyBackupConfigServiceImpl.class);
    private static final String OPERATION = AgentOperation.APPLY_CONFIG.getName();
    private final PgBackRestConfigurationService configService;
    private final PgBackRestClient pgBackRestClient;
    private final FutureExecutor futureExecutor;

    @Override
    public Future<AdbmGrpcResponse> execute(ApplyBackupConfigRequest request) {
        List<String> commands = new ArrayList<>();
        return futureExecutor.tryExecuteBlocking(() -> {
                    String configFile = configService.createBackupConfigFile(request);
                    commands.add(String.format(CREATE_PGBACKREST_CONFIG_TEMPLATE, configFile));
                    String symLink = configService.createLinkToConfig(request.getHeaders().getTimelineId(),
                            request.getBackupConfigParam().getBackupConfigId());
                    commands.add(String.format(CREATE_SYMLINK_TO_PGBACKREST_CONFIG_TEMPLATE, symLink));
                })
                .compose(v -> CompositeFuture.join(request.getStanzaList().stream()
                        .map(stanza -> futureExecutor.tryExecuteBlocking(() -> createAndCheckStanza(request, stanza)))
                        .collect(Collectors.toList())))
                .compose(futures -> HandleResponseUtil.processResponses(futures.<BaseResponse>list(), OPERATION))
                .map(stanzaCommands -> HandleResponseUtil.buildSuccessGrpcResponseWithCommands(request.getHeaders(), stanzaCommands, commands))
                .onFailure(error -> log.error("Apply config action failed: " + error.getMessage() + "; request headers: " + request.getHeaders(), error));
    }

    /**
     * Runs stanza-create, then check. The first failing step's response is returned; otherwise one
     * OK response with the commands of both.
     */
    private BaseResponse createAndCheckStanza(ApplyBackupConfigRequest request, Stanza stanza) {
        PgBackRestBackupConfig config = new PgBackRestBackupConfig(request.getHeaders().getTimelineId(),
                request.getBackupConfigParam().getBackupConfigId(), request.getBackupConfigParam().getRepoHash());
        StanzaParam stanzaParam = new StanzaParam(stanza.getName(), stanza.getSegmentId());
        String operationId = request.getHeaders().getOperationId();

        BaseResponse created = pgBackRestClient.createStanza(new CreateStanzaRequest(operationId, OPERATION, config, stanzaParam));
        if (created.getStatus() != PgBackRestExecutorStatus.OK) {
            return created;
        }
        BaseResponse checked = pgBackRestClient.check(new CheckStanzaRequest(operationId, OPERATION, config, stanzaParam));
        if (checked.getStatus() != PgBackRestExecutorStatus.OK) {
            return checked;
        }
        List<String> commands = new ArrayList<>(created.getCommands());
        commands.addAll(checked.getCommands());
        return new BaseResponse(stanzaParam, PgBackRestExecutorStatus.OK, commands);
    }
}

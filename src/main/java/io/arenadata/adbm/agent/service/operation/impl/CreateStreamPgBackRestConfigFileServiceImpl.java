/*
 * Writes a pgBackRest stream config file for a stream id, links it with a symbolic link, and then
 * checks the result by running pgBackRest info against that stream config. The two file steps run
 * in one blocking block that appends text lines to a shared command list. The info call runs only
 * after that block succeeds. Its response and the list are turned into the gRPC response by
 * HandleResponseUtil.processResponseWithResult. A failure at any step is logged and fails the
 * returned future.
 */
package io.arenadata.adbm.agent.service.operation.impl;

import ADBM.agent.CreateStreamConfigFileRequest;
import ADBM.common.AdbmGrpcResponse;

import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.pgbackrest.client.PgBackRestClient;
import io.arenadata.adbm.agent.pgbackrest.dto.config.PgBackRestStreamConfig;
import io.arenadata.adbm.agent.pgbackrest.dto.request.GetBackupInfoRequest;
import io.arenadata.adbm.agent.pgbackrest.dto.response.GetBackupInfoResponse;
import io.arenadata.adbm.agent.service.config.PgBackRestConfigurationService;
import io.arenadata.adbm.agent.service.operation.CreateStreamPgBackRestConfigFileService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.FutureExecutor;
import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CreateStreamPgBackRestConfigFileServiceImpl implements CreateStreamPgBackRestConfigFileService {
    private static final Logger log = LoggerFactory.getLogger(CreateStreamPgBackRestConfigFileServiceImpl.class);
    private final PgBackRestConfigurationService configService;
    private final FutureExecutor futureExecutor;
    private final PgBackRestClient pgBackRestClient;
    /**
     * Operation name sent with the info request and also passed when the info response is
     * processed.
     */
    private static final String OPERATION = AgentOperation.CREATE_STREAM_PGBACKREST_CONFIG_FILE.getName();


    @Override
    public Future<AdbmGrpcResponse> execute(CreateStreamConfigFileRequest request) {
        // Read only after both the file block and the info call have completed.
        List<String> commands = new ArrayList<>();
        return Future.future(promise ->
             futureExecutor.tryExecuteBlocking(() -> {
                         log.debug("Starting creating pgbackrest_stream.conf file for streamId: {}, with creating symbolic link to file",
                                 request.getStreamId());
                         String configFile = configService.createStreamConfigFile(request.getBackupConfigRequest(), request.getStreamId());
                         commands.add(String.format("create pgbackrest config: %s", configFile));
                         // Created on every call, after the file is written; if writing the file
                         // throws, this step is not reached.
                         String symLink = configService.createLinkToStreamConfig(request.getStreamId());
                         commands.add(String.format("create symbolic link to pgbackrest config: %s", symLink));
                     })
                    // verify the new stream config with pgbackrest info
                    .compose(v -> getPgBackRestInfo(new GetBackupInfoRequest(request.getHeaders().getOperationId(),
                            OPERATION,
                            new PgBackRestStreamConfig(request.getStreamId()),
                            request.getStanzaPrefix())))
                    .map(response -> HandleResponseUtil.processResponseWithResult(response, OPERATION, request.getHeaders(), commands))
                    .onSuccess(promise::complete)
                    .onFailure(error -> {
                        log.error("Create pgbackrest_stream.conf file action failed: " + error.getMessage(), error);
                        promise.fail(error);
                    }));

    }

    private Future<GetBackupInfoResponse> getPgBackRestInfo(GetBackupInfoRequest getBackupInfoRequest) {
        // Wraps the client call in tryExecuteBlocking, so its result or exception comes back as a
        // Future that the compose chain can continue from.
        return futureExecutor.tryExecuteBlocking(() -> pgBackRestClient.info(getBackupInfoRequest));
    }
}

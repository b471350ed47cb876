/*
 * Turns a JSON event-bus message into a CreateBackupConfigFilesRequest and hands it to
 * CreateBackupPgBackRestConfigFileService. The inherited AbstractServiceHandler machinery receives
 * this work as a lazily built future under the CREATE_PGBACKREST_CONFIG_FILES operation. Parsing
 * and the service call happen only when the returned supplier is invoked. The service's outcome
 * completes that future, and any exception thrown while parsing or starting the call fails it
 * instead.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CreateBackupConfigFilesRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.CreateBackupPgBackRestConfigFileService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreatePgBackRestConfigFileServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(CreatePgBackRestConfigFileServiceHandler.class);
    private final CreateBackupPgBackRestConfigFileService createPgBackRestConfigFileService;

    @Autowired
    public CreatePgBackRestConfigFileServiceHandler(AdbmGrpcResponsePublisher publisher, CacheMessageService<String, MessageContext<String>> cacheMessageService, CreateBackupPgBackRestConfigFileService createPgBackRestConfigFileService) {
        super(publisher, cacheMessageService);
        this.createPgBackRestConfigFileService = createPgBackRestConfigFileService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // Future.future runs this block at once when the supplier is called, so each get() parses
        // the body and starts the service anew.
        return () -> Future.future(promise -> {
            try {

                CreateBackupConfigFilesRequest request = ProtoUtil.jsonToProtobuf(message.body(), CreateBackupConfigFilesRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());

                // The promise is itself the completion handler, so the service's success value or
                // failure passes through unchanged; no cache step runs before the service here.
                createPgBackRestConfigFileService.execute(request).onComplete(promise);

            } catch (Exception e) {
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.CREATE_PGBACKREST_CONFIG_FILES;
    }
}

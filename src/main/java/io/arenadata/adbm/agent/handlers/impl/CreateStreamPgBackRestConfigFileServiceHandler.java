/*
 * Handles the stream variant of pgBackRest config creation: the event-bus body, JSON text, is
 * parsed into a CreateStreamConfigFileRequest and passed to
 * CreateStreamPgBackRestConfigFileService. The work is wrapped in a Supplier so the inherited
 * AbstractServiceHandler decides when it starts, and nothing is parsed until get() is called. The
 * service's future settles the returned one, while a parse error or a throw from execute before it
 * returns a future fails it directly.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CreateStreamConfigFileRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.CreateStreamPgBackRestConfigFileService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreateStreamPgBackRestConfigFileServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(CreateStreamPgBackRestConfigFileServiceHandler.class);
    private final CreateStreamPgBackRestConfigFileService createStreamPgBackRestConfigFileService;

    @Autowired
    public CreateStreamPgBackRestConfigFileServiceHandler(AdbmGrpcResponsePublisher publisher, CacheMessageService<String, MessageContext<String>> cacheMessageService, CreateStreamPgBackRestConfigFileService createStreamPgBackRestConfigFileService) {
        super(publisher, cacheMessageService);
        this.createStreamPgBackRestConfigFileService = createStreamPgBackRestConfigFileService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {

                // A malformed body throws here, before the debug log is written, and lands in the
                // catch below.
                CreateStreamConfigFileRequest request = ProtoUtil.jsonToProtobuf(message.body(), CreateStreamConfigFileRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());

                createStreamPgBackRestConfigFileService.execute(request).onComplete(promise);

            } catch (Exception e) {
                // Headers are concatenated into the message so the failing request can be told
                // apart in the log; the exception itself fails the promise rather than propagating
                // out of the supplier.
                log.error("Failed to start request: " + headers + "; " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.CREATE_STREAM_PGBACKREST_CONFIG_FILE;
    }
}

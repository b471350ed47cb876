/*
 * Saves an S3 plugin configuration received as a JSON event-bus message. The body is parsed into a
 * SaveS3PluginConfigRequest and passed to S3PluginConfigService.save, and the future save returns
 * completes the one the Supplier builds. No caching step runs first. A body that does not parse
 * fails that future, and the exception and headers are logged.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.SaveS3PluginConfigRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.S3PluginConfigService;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import lombok.val;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SaveS3PluginConfigServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(SaveS3PluginConfigServiceHandler.class);
    private final S3PluginConfigService s3PluginConfigService;

    /**
     * Spring wires the publisher, the S3 config service and the message cache; only the S3 service
     * is stored in this class.
     */
    @Autowired
    public SaveS3PluginConfigServiceHandler(AdbmGrpcResponsePublisher publisher,
                                            S3PluginConfigService s3PluginConfigService,
                                            CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.s3PluginConfigService = s3PluginConfigService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // Work is deferred until get() is called on the Supplier, and every call performs a new
        // save.
        return () -> Future.future(promise -> {
            try {
                val request = (SaveS3PluginConfigRequest) ProtoUtil.jsonToProtobuf(message.body(), SaveS3PluginConfigRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // Whatever save completes with, success or failure, is passed through to the
                // promise.
                s3PluginConfigService.save(request).onComplete(promise);
            } catch (Exception ex) {
                log.error("Failed to start request: " + headers + "; " + ex.getMessage(), ex);
                // Exceptions thrown before save returns end up here and fail the promise.
                promise.fail(ex);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.SAVE_S3_PLUGIN_CONFIG;
    }
}

/*
 * Saves a DDboost plugin configuration received as a JSON event-bus message. The body is parsed
 * into a SaveDDboostPluginConfigRequest and handed to DDboostPluginConfigService.save, and the
 * future save returns settles the Supplier's future. No cacheIfNeeded step runs first. Errors
 * thrown while parsing are caught, logged with the headers and turned into a failed future.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.SaveDDboostPluginConfigRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.DDboostPluginConfigService;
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
public class SaveDDboostConfigServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(SaveDDboostConfigServiceHandler.class);
    private final DDboostPluginConfigService dDboostPluginConfigService;

    /**
     * The publisher and message cache are passed up to AbstractServiceHandler; only the config
     * service is kept here.
     */
    @Autowired
    public SaveDDboostConfigServiceHandler(AdbmGrpcResponsePublisher publisher,
                                           DDboostPluginConfigService dDboostPluginConfigService,
                                           CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.dDboostPluginConfigService = dDboostPluginConfigService;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // get() on the Supplier starts the parse and save; until then nothing runs, and each call
        // saves again.
        return () -> Future.future(promise -> {
            try {
                val request = (SaveDDboostPluginConfigRequest) ProtoUtil.jsonToProtobuf(message.body(), SaveDDboostPluginConfigRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // The save result, success or failure, goes to the promise exactly as the service
                // produces it.
                dDboostPluginConfigService.save(request).onComplete(promise);
            } catch (Exception ex) {
                log.error("Failed to start request: " + headers + "; " + ex.getMessage(), ex);
                // Failing the promise keeps synchronous errors inside the returned future, just
                // like asynchronous ones.
                promise.fail(ex);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.SAVE_DDBOOST_CONFIG;
    }
}

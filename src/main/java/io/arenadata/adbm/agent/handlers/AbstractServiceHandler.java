/*
 * Base for event-bus handlers that each serve one AgentOperation. handle parses the JSON headers
 * from the message, obtains the subclass's work as a supplier and runs it through execute. execute
 * turns success or failure into an OperationResponse and publishes it. A message whose headers
 * cannot be parsed is only logged: nothing runs and nothing is published. Subclasses can call
 * cacheIfNeeded to record a request under its operationId, which rejects a request whose stanzas
 * overlap ones already cached for that operation.
 */
package io.arenadata.adbm.agent.handlers;

import ADBM.agent.GetBackupInfoStanza;
import ADBM.agent.Stanza;
import ADBM.common.AdbmGrpcError;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.dao.rocksDb.model.MessageRequest;
import io.arenadata.adbm.agent.dto.OperationResponse;
import io.arenadata.adbm.agent.exception.OperationIsAlreadyRunningException;
import io.arenadata.adbm.agent.exception.SegmentsException;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServiceHandler implements ServiceHandler<String> {

    private static final Logger log = LoggerFactory.getLogger(AbstractServiceHandler.class);

    private final AdbmGrpcResponsePublisher publisher;
    /**
     * Shared with subclasses; entries are keyed by operationId and hold every request recorded for
     * that operation.
     */
    protected final CacheMessageService<String, MessageContext<String>> cacheMessageService;

    public AbstractServiceHandler(AdbmGrpcResponsePublisher publisher,
                                  CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        this.publisher = publisher;
        this.cacheMessageService = cacheMessageService;
    }

    @Override
    public void handle(Message<String> message) {
        // An empty Optional means bad headers, so the message is silently dropped apart from the
        // log in getHeaders.
        getHeaders(message.headers()).ifPresent(headers -> {
            Supplier<Future<AdbmGrpcResponse>> function = getExecutableFunction(message, headers);
            execute(function, headers);
        });
    }

    /**
     * Any problem with the headers is caught and turned into an empty Optional. This covers an
     * absent header, where Optional.of throws, and a missing id, clusterId or segmentIds, where a
     * null reaches a protobuf setter, unboxing or a stream. It also covers a non-integer segment
     * id, which fails the cast. Duplicate segment ids collapse through the set.
     */
    protected Optional<Headers> getHeaders(MultiMap headers) {
        try {
            return Optional.of(headers.get(MessageMetadata.HEADERS.getHeader()))
                .map(JsonObject::new)
                .map(json -> Headers.newBuilder()
                    .setId(json.getString("id"))
                    .setOperationId(json.getString("operationId"))
                    .setClusterId(json.getInteger("clusterId"))
                    .setReplyTo(json.getString("replyTo"))
                    .setTarget(json.getString("target"))
                    .setTimelineId(getTimelineId(json))
                    .addAllSegmentIds(json.getJsonArray("segmentIds").stream()
                        .map(o -> (Integer) o)
                        .collect(Collectors.toSet()))
                    .build());
        } catch (Exception e) {
            log.error("Failed to extract RequestId from the header of the message received from the event bus: " + e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * timelineId is optional in the JSON; when absent it becomes 0.
     */
    private static Integer getTimelineId(JsonObject json) {
        return json.getInteger("timelineId") == null ? 0 : json.getInteger("timelineId");
    }

    /**
     * Both outcomes reach the publisher. A failed future is logged and then replaced by an
     * unsuccessful response carrying the original headers and the errors from getErrors. The
     * future returned by compose is discarded, so a failed publish is not seen here.
     */
    protected void execute(Supplier<Future<AdbmGrpcResponse>> function, Headers headers) {
        String operationId = headers.getOperationId();
        function.get()
            .map(response -> {
                String jsonResponse = ProtoUtil.protobufToJson(response);
                log.debug("Operation: {}, with operationId: {} executed successfully with response: {}",
                        getOperation(), operationId, jsonResponse);

                return new OperationResponse(operationId, getOperation(), response);
            })
            .onSuccess(response -> log.trace("Request executed successfully"))
            .onFailure(error -> log.error(String.format("Error in executing request: %s; %s", headers, error.getMessage()), error))
            .otherwise(error -> new OperationResponse(
                    operationId,
                    getOperation(),
                    AdbmGrpcResponse.newBuilder()
                        .setSuccess(false)
                        .setHeaders(headers)
                        .addAllError(getErrors(error))
                        .build()))
            .compose(publisher::publish);
    }

    /**
     * The supplier is only invoked inside execute, so the subclass's work starts there.
     */
    protected abstract Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers);

    /**
     * Records the request before the work runs. An OperationIsAlreadyRunningException from
     * updateCacheIfExists is thrown before promise.complete is reached.
     */
    protected Future<Void> cacheIfNeeded(Message<String> message, Headers headers, Set<String> stanzaNames) {
        return Future.future(promise -> {
            // Messages replayed from the cache are already stored, so they are not added again.
            if (!isFromCache(message)) {
                MessageRequest<String> newMessageRequest = new MessageRequest<>(headers.getId(), message.body(),
                        ProtoUtil.protobufToJson(headers), stanzaNames);
                updateCacheIfExists(headers.getOperationId(), newMessageRequest);
            }

            promise.complete();
        });
    }

    /**
     * A missing header means false; Boolean.valueOf accepts "true" in any case and treats every
     * other value as false.
     */
    protected boolean isFromCache(Message<String> message) {
        return Optional.ofNullable(message.headers().get(MessageMetadata.IS_FROM_CACHE.getHeader()))
                .map(Boolean::valueOf)
                .orElse(false);
    }

    /**
     * An existing context gets the new request added and is written back with put. With no
     * context, one is created holding just this request and the operation's name.
     */
    private void updateCacheIfExists(String operationId, MessageRequest<String> newMessageRequest) {
        Optional<MessageContext<String>> messageContextOpt = cacheMessageService.get(operationId);
        if (messageContextOpt.isPresent()) {
            MessageContext<String> messageContext = messageContextOpt.get();
            if (isProcessRunningForStanzas(messageContext, newMessageRequest)) {
                throw new OperationIsAlreadyRunningException(operationId, messageContext.getOperation(),
                        newMessageRequest.getStanzaNames());
            }
            messageContext.getRequests().add(newMessageRequest);
            cacheMessageService.put(operationId, messageContext);
            log.debug("Added request for cached operationId: {}, operation: {}, request: {}",
                    operationId, messageContext.getOperation(), newMessageRequest);
        } else {
            MessageContext<String> newMessage = new MessageContext<>(operationId, getOperation().getName(),
                    new HashSet<>(Arrays.asList(newMessageRequest)));

            cacheMessageService.put(operationId, newMessage);
            log.debug("Added new message to cache for operationId: {}, operation: {}, message: {}",
                    operationId, newMessage.getOperation(), newMessage);
        }
    }

    private boolean isProcessRunningForStanzas(MessageContext<String> messageContext,
                                               MessageRequest<String> newMessageRequest) {
        // An empty stanza set stands for the whole operation, so it conflicts with any cached
        // context. For example, cached {a, b} against a new {b, c} conflicts on b, while a new {c}
        // is added.
        if (newMessageRequest.getStanzaNames().isEmpty()) {
            return true;
        }

        return messageContext.getRequests()
                .stream()
                .flatMap(req -> req.getStanzaNames().stream())
                .collect(Collectors.toSet())
                .stream()
                .anyMatch(stanza -> newMessageRequest.getStanzaNames().contains(stanza));
    }

    /**
     * Duplicate stanza names collapse into one entry.
     */
    protected Set<String> getStanzaNames(Collection<Stanza> stanzas) {
        return stanzas.stream()
                .map(Stanza::getName)
                .collect(Collectors.toSet());
    }

    protected Set<String> getStanzaNamesFromGetBackupInfoRequest(Collection<GetBackupInfoStanza> stanzas) {
        return stanzas.stream()
                .map(GetBackupInfoStanza::getName)
                .collect(Collectors.toSet());
    }

    /**
     * The null-message check comes first, so even a SegmentsException without a message becomes
     * one error holding the stack trace, tagged with the dispatcher segment id. A
     * SegmentsException with a message gives one error per entry of its segment-id map. Any other
     * throwable gives a single error with its message.
     */
    private Collection<AdbmGrpcError> getErrors(Throwable throwable) {
        if (throwable.getMessage() == null) {
            StringWriter exceptionWriter = new StringWriter();
            throwable.printStackTrace(new PrintWriter(exceptionWriter));
            return Collections.singleton(AdbmGrpcError.newBuilder()
                .setMessage("Null error message at " + exceptionWriter)
                .setSegmentId(HandleResponseUtil.DISPATCHER_SEGMENT_ID)
                .build());

        } else if (throwable instanceof SegmentsException) {
            return ((SegmentsException) throwable).getErrors().entrySet()
                .stream()
                .map(entry ->
                    AdbmGrpcError.newBuilder()
                        .setMessage(entry.getValue())
                        .setSegmentId(entry.getKey())
                        .build())
                .collect(Collectors.toSet());

        } else {
            return Collections.singleton(AdbmGrpcError.newBuilder()
                .setMessage(throwable.getMessage())
                .setSegmentId(HandleResponseUtil.DISPATCHER_SEGMENT_ID)
                .build());
        }
    }
}

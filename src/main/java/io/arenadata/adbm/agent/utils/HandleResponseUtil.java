/*
 * Builds the agent's gRPC responses and turns pgBackRest and logical-backup results into tagged
 * commands or exceptions. Every command and error carries a segment id, and anything not tied to a
 * segment gets DISPATCHER_SEGMENT_ID. processResponses and processResponsesWithResult pass results
 * on only when every response has status OK. Otherwise getSegmentsException groups the ERROR
 * messages by segment into a SegmentsException. A single response goes through
 * processResponseWithResult instead, which throws a HostException on failure. The private
 * getMessage overloads produce the error text and fall back to a code-based message when the
 * message is null or empty.
 */
package io.arenadata.adbm.agent.utils;

import ADBM.common.AdbmGrpcCommand;
import ADBM.common.AdbmGrpcError;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.exception.HostException;
import io.arenadata.adbm.agent.exception.SegmentsException;
import io.arenadata.adbm.agent.gpbackup.dto.LogicalBackupError;
import io.arenadata.adbm.agent.gpbackup.dto.response.LogicalBackupBaseResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.StanzaParam;
import io.arenadata.adbm.agent.pgbackrest.dto.response.BaseResponse;
import io.arenadata.adbm.agent.pgbackrest.dto.response.BaseResponseWithMessage;
import io.arenadata.adbm.agent.pgbackrest.dto.response.PgBackRestError;
import io.arenadata.adbm.agent.pgbackrest.model.PgBackRestExecutorStatus;
import io.arenadata.adbm.common.model.response.AgentResponseWithMessage;
import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HandleResponseUtil {
    private static final Logger log = LoggerFactory.getLogger(HandleResponseUtil.class);
    private static final String COMMAND_SUCCESS_MESSAGE_TEMPLATE = "PgBackRest command '%s' has been executed successfully";
    /**
     * Segment id for commands and errors that belong to the dispatcher, and for any command whose
     * response has a null stanza param.
     */
    public static final int DISPATCHER_SEGMENT_ID = -1;

    /**
     * Adds exactly one dispatcher command from the given string, while the list overloads go
     * through getCommands, which skips null entries.
     */
    public static AdbmGrpcResponse buildSuccessGrpcResponse(Headers headers, String commandsOnDispatcher) {
        return AdbmGrpcResponse.newBuilder()
            .setSuccess(true)
            .setHeaders(headers)
            .addCommands(AdbmGrpcCommand.newBuilder()
                .setSegmentId(DISPATCHER_SEGMENT_ID).setCommand(commandsOnDispatcher))
            .build();
    }

    /**
     * A null list gives a successful response with no commands at all.
     */
    public static AdbmGrpcResponse buildSuccessGrpcResponse(Headers headers, List<String> commandsOnDispatcher) {
        List<AdbmGrpcCommand> commandList = getCommands(commandsOnDispatcher, DISPATCHER_SEGMENT_ID);
        return AdbmGrpcResponse.newBuilder()
            .setSuccess(true)
            .setHeaders(headers)
            .addAllCommands(commandList)
            .build();
    }

    public static AdbmGrpcResponse buildSuccessGrpcResponse(Headers headers, String jsonBody, List<String> commandsOnDispatcher) {
        List<AdbmGrpcCommand> commandList = getCommands(commandsOnDispatcher, DISPATCHER_SEGMENT_ID);
        return AdbmGrpcResponse.newBuilder()
            .setSuccess(true)
            .setHeaders(headers)
            .setJsonBody(jsonBody)
            .addAllCommands(commandList)
            .build();
    }

    /**
     * Marks the response as failed with one error on the dispatcher segment, yet still carries the
     * JSON body and the dispatcher commands.
     */
    public static AdbmGrpcResponse buildFailedGrpcResponse(Headers headers, String jsonBody, LogicalBackupError error, List<String> commandsOnDispatcher) {
        List<AdbmGrpcCommand> commandList = getCommands(commandsOnDispatcher, DISPATCHER_SEGMENT_ID);
        return AdbmGrpcResponse.newBuilder()
            .setSuccess(false)
            .setHeaders(headers)
            .addAllError(Collections.singletonList(AdbmGrpcError.newBuilder().setSegmentId(DISPATCHER_SEGMENT_ID).setMessage(
                getMessage(error)).build()))
            .setJsonBody(jsonBody)
            .addAllCommands(commandList)
            .build();
    }

    /**
     * A null list gives an empty list, null elements are dropped, and all commands share one
     * segment id; for example ["a", null, "b"] with -1 gives two commands, both on segment -1.
     */
    private static List<AdbmGrpcCommand> getCommands(List<String> commands, int segmentId) {
        if (commands == null) {
            return Collections.emptyList();
        }
        return commands.stream()
            .filter(Objects::nonNull)
            .map(command -> AdbmGrpcCommand.newBuilder().setSegmentId(segmentId).setCommand(command).build())
            .collect(Collectors.toList());
    }

    /**
     * Flattens the map, keeping each segment's commands in list order, while the order across
     * segments follows the map's iteration order.
     */
    public static AdbmGrpcResponse buildSuccessGrpcResponse(Headers headers, Map<Integer, List<String>> commandsBySegmentId) {
        AdbmGrpcResponse.Builder response = AdbmGrpcResponse.newBuilder()
            .setSuccess(true)
            .setHeaders(headers);

        commandsBySegmentId.forEach((segmentId, commands) -> commands.forEach(command ->
            response.addCommands(AdbmGrpcCommand.newBuilder()
                .setCommand(command)
                .setSegmentId(segmentId))));

        return response.build();
    }

    public static AdbmGrpcResponse buildSuccessGrpcResponseWithCommands(Headers headers, List<AdbmGrpcCommand> commands) {
        return AdbmGrpcResponse.newBuilder()
            .setSuccess(true)
            .setHeaders(headers)
            .addAllCommands(commands)
            .build();
    }

    public static AdbmGrpcResponse buildSuccessGrpcResponseWithCommands(Headers headers, String jsonBody, List<AdbmGrpcCommand> commands) {
        return AdbmGrpcResponse.newBuilder()
            .setSuccess(true)
            .setHeaders(headers)
            .addAllCommands(commands)
            .setJsonBody(jsonBody)
            .build();
    }

    /**
     * The result of getCommands can be the immutable Collections.emptyList(), so it is copied into
     * an ArrayList before addAll; dispatcher commands end up ahead of the given ones.
     */
    public static AdbmGrpcResponse buildSuccessGrpcResponseWithCommands(Headers headers, List<AdbmGrpcCommand> commands, List<String> commandsOnDispatcher) {
        List<AdbmGrpcCommand> allCommands = new ArrayList<>(getCommands(commandsOnDispatcher, DISPATCHER_SEGMENT_ID));
        allCommands.addAll(commands);
        return AdbmGrpcResponse.newBuilder()
            .setSuccess(true)
            .setHeaders(headers)
            .addAllCommands(allCommands)
            .build();
    }

    /**
     * allMatch is true on an empty collection, so no responses gives a succeeded future with an
     * empty list; on failure, commands from the OK responses are dropped and the future fails with
     * a SegmentsException.
     */
    public static Future<List<AdbmGrpcCommand>> processResponses(Collection<? extends BaseResponse> responses, String operation) {
        boolean allResponsesSuccess = responses.stream()
            .allMatch(r -> r.getStatus() == PgBackRestExecutorStatus.OK);

        if (allResponsesSuccess) {
            log.debug(String.format(COMMAND_SUCCESS_MESSAGE_TEMPLATE, operation));
            return Future.succeededFuture(getCommands(responses));
        }
        return Future.failedFuture(getSegmentsException(responses));
    }

    /**
     * Each command takes the segment id of its own response's stanza param, or -1 when that param
     * is null; for example a response on segment 2 with commands [x, null] yields one command (2,
     * x).
     */
    public static List<AdbmGrpcCommand> getCommands(Collection<? extends BaseResponse> responses) {
        return responses.stream()
            .flatMap(baseResponse -> baseResponse.getCommands()
                .stream()
                .filter(Objects::nonNull)
                .map(command -> AdbmGrpcCommand.newBuilder()
                    .setSegmentId(Optional.ofNullable(baseResponse.getStanzaParam())
                        .map(StanzaParam::getSegmentId)
                        .orElse(DISPATCHER_SEGMENT_ID))
                    .setCommand(command)
                    .build()))
            .collect(Collectors.toList());
    }

    /**
     * Same tagging as above, but for a single stanza param applied to every non-null command
     * string.
     */
    public static List<AdbmGrpcCommand> getCommands(StanzaParam stanzaParam, Collection<String> commands) {
        return commands.stream()
            .filter(Objects::nonNull)
            .map(command -> AdbmGrpcCommand.newBuilder()
                .setSegmentId(Optional.ofNullable(stanzaParam)
                    .map(StanzaParam::getSegmentId)
                    .orElse(DISPATCHER_SEGMENT_ID))
                .setCommand(command)
                .build())
            .collect(Collectors.toList());
    }

    /**
     * Synchronous form of processResponses: on success it returns the very collection it was
     * given, otherwise it throws the SegmentsException.
     */
    public static <T extends BaseResponse> Collection<T> processResponsesWithResult(Collection<T> responses, String operation) {
        boolean allResponsesSuccess = responses.stream()
            .allMatch(r -> r.getStatus() == PgBackRestExecutorStatus.OK);

        if (allResponsesSuccess) {
            log.debug(String.format(COMMAND_SUCCESS_MESSAGE_TEMPLATE, operation));
            return responses;
        }
        throw getSegmentsException(responses);
    }

    public static RuntimeException getSegmentsException(Collection<? extends BaseResponse> responses) {
        // Only ERROR responses are collected, so a response that is neither OK nor ERROR makes the
        // callers fail but adds no entry. The stanza param is read with no dispatcher fallback,
        // and messages for one segment are joined with ";", e.g. errors "a" and "b" on segment 0
        // give {0: "a;b"}.
        Map<Integer, String> errorResponses = responses.stream()
            .filter(r -> r.getStatus() == PgBackRestExecutorStatus.ERROR)
            .collect(Collectors.groupingBy(r -> r.getStanzaParam().getSegmentId(),
                Collectors.mapping(rs -> getMessage(rs.getError()), Collectors.joining(";"))));
        return new SegmentsException(errorResponses);
    }

    /**
     * The message is attributed to the dispatcher.
     */
    public static RuntimeException getMasterSegmentException(String message) {
        // Double-brace initialisation builds an anonymous HashMap subclass holding the single
        // dispatcher entry.
        return new SegmentsException(new HashMap<Integer, String>() {{
            put(DISPATCHER_SEGMENT_ID, message);
        }});
    }

    /**
     * On success, commands are tagged with the response's segment, or -1 without a stanza param; a
     * failure throws a HostException rather than a SegmentsException because only one response is
     * involved.
     */
    public static AdbmGrpcResponse processResponseWithResult(BaseResponse response, String operation, Headers headers, Collection<String> commands) {
        boolean isResponseSuccess = PgBackRestExecutorStatus.OK == response.getStatus();
        if (isResponseSuccess) {
            log.debug(String.format(COMMAND_SUCCESS_MESSAGE_TEMPLATE, operation));
            return HandleResponseUtil.buildSuccessGrpcResponseWithCommands(headers, getCommands(response.getStanzaParam(), commands));
        }

        throw getHostException(response);
    }

    public static HostException getHostException(BaseResponse response) {
        return new HostException(getMessage(response.getError()));
    }

    private static String getMessage(PgBackRestError error) {
       // A null or empty message is replaced by "Pgbackrest error code: " plus the code.
       return Optional.ofNullable(error.getMessage())
           .filter(message -> !message.isEmpty())
           .orElseGet(() -> "Pgbackrest error code: " + error.getCode());
    }

    public static HostException getHostException(LogicalBackupBaseResponse response) {
        return new HostException(getMessage(response.getError()));
    }

    private static String getMessage(LogicalBackupError error) {
        // When the message is null or empty, the fallback text holds the code and that same
        // message, e.g. code 5 with a null message gives "Error code: 5; message: null".
        return Optional.ofNullable(error.getMessage())
            .filter(message -> !message.isEmpty())
            .orElseGet(() -> "Error code: " + error.getCode() +"; message: " + error.getMessage());
    }

    public static AdbmGrpcResponse getSuccessGrpcResponseWithMessage(Headers headers, Collection<? extends BaseResponseWithMessage> responses) {
        // One "Stanza: s, message: m" part per response, joined with ";", and stanzaList holds the
        // stanzas in the same stream order.
        String message = responses.stream()
            .map(r -> String.format("Stanza: %s, message: %s", r.getStanzaParam().getStanza(), r.getMessage()))
            .collect(Collectors.joining(";"));
        List<String> stanzaList = responses.stream()
            .map(response -> response.getStanzaParam().getStanza())
            .collect(Collectors.toList());
        // The message and stanza list are serialised to JSON through Vert.x JsonObject.mapFrom,
        // and commands are tagged per response's segment by getCommands.
        return HandleResponseUtil.buildSuccessGrpcResponseWithCommands(headers, JsonObject.mapFrom(new AgentResponseWithMessage(message, stanzaList)).encode(), getCommands(responses));
    }

    private HandleResponseUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}

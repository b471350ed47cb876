/*
 * Checks whether Postgres on a given host and port accepts connections. It runs pg_isready in
 * utility session mode through BashCommandExecutor, and each attempt is wrapped in a circuit
 * breaker named check-segment-started-breaker. The request is parsed and the shell command built
 * once, when getExecutableFunction is called. The returned supplier only obtains the breaker and
 * runs the command. A printed exit status of 0 yields a success response; anything else fails the
 * attempt with a CommandExecutorException.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.AwaitSegmentReadyRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.exception.CommandExecutorException;
import io.arenadata.adbm.agent.factory.CircuitBreakerFactory;
import io.arenadata.adbm.agent.grpc.AdbmGrpcResponsePublisher;
import io.arenadata.adbm.agent.handlers.AbstractServiceHandler;
import io.arenadata.adbm.agent.handlers.AgentOperation;
import io.arenadata.adbm.agent.service.cache.CacheMessageService;
import io.arenadata.adbm.agent.service.operation.impl.BashCommandExecutor;
import io.arenadata.adbm.agent.utils.HandleResponseUtil;
import io.arenadata.adbm.common.utils.ProtoUtil;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AwaitSegmentReadyRequestHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(AwaitSegmentReadyRequestHandler.class);
    /**
     * The command echoes pg_isready's exit status, so readiness shows up as stdout of exactly
     * "0\n". Any other text, such as "2\n", counts as not ready.
     */
    private static final String SUCCESS_RESULT = "0\n";
    /**
     * Code carried by the CommandExecutorException raised when the probe output is not
     * SUCCESS_RESULT.
     */
    private static final int ERROR_CODE = 1;
    private static final String SUCCESS_MESSAGE = "Postgres on host: %s port: %s is ready. Response code: %s ";
    private static final String FAIL_MESSAGE = "Postgres on host: %s port: %s is not ready yet. Response code: %s ";
    private static final String CIRCUIT_BREAKER_NAME ="check-segment-started-breaker";
    private final BashCommandExecutor bashCommandExecutor;
    private final CircuitBreakerFactory circuitBreakerFactory;

    public AwaitSegmentReadyRequestHandler(AdbmGrpcResponsePublisher publisher,
                                           CacheMessageService<String, MessageContext<String>> cacheMessageService,
                                           BashCommandExecutor bashCommandExecutor,
                                           CircuitBreakerFactory circuitBreakerFactory) {
        super(publisher, cacheMessageService);
        this.bashCommandExecutor = bashCommandExecutor;
        this.circuitBreakerFactory = circuitBreakerFactory;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // Parsing happens here rather than inside the supplier, so a malformed body throws from
        // getExecutableFunction itself instead of failing a future.
        AwaitSegmentReadyRequest request = ProtoUtil.jsonToProtobuf(message.body(), AwaitSegmentReadyRequest.newBuilder());
        log.debug("Received await segment ready request for executing {}", message.body());
        // -q silences pg_isready so only the echoed $? reaches stdout. The host is single-quoted,
        // the port is an int and the database is the fixed postgres. For example, host db1 and
        // port 6000 give: pg_isready -h 'db1' -p 6000 -d postgres -q; echo $?
        String command = String.format("PGOPTIONS=\"-c gp_session_role=utility\" pg_isready -h %s -p %d -d %s -q; echo $?",
                shellQuote(request.getHost()), request.getPort(), "postgres");
        // The factory is asked for a breaker on every invocation of the supplier. The breaker's
        // promise is completed by the mapped command result.
        return () -> this.circuitBreakerFactory.createCircuitBreaker(CIRCUIT_BREAKER_NAME)
                .execute(promise ->
                        this.bashCommandExecutor.execute(command)
                                .map(result -> {
                                    if (SUCCESS_RESULT.equals(result)) {
                                        log.info(String.format(SUCCESS_MESSAGE, request.getHost(), request.getPort(), result));
                                        // The success response uses the headers inside the parsed
                                        // request body, not the headers argument, and carries the
                                        // command text.
                                        return HandleResponseUtil.buildSuccessGrpcResponse(request.getHeaders(), command);
                                    } else {
                                        log.debug(String.format(FAIL_MESSAGE, request.getHost(), request.getPort(), result));
                                        // Throwing inside map turns a not-ready result into a
                                        // failed future, which then fails the breaker's promise.
                                        throw new CommandExecutorException(ERROR_CODE,
                                                String.format(FAIL_MESSAGE, request.getHost(), request.getPort(), result));
                                    }
                                }).onComplete(promise)
                );
    }

    /**
     * Wraps the value in single quotes and rewrites each embedded quote as '\'' (close, escaped
     * quote, reopen), so the shell sees one literal word. For example, a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.AWAIT_SEGMENT_READY;
    }
}

/*
 * Prepares segment data directories on the local host by running a generated bash script. The
 * request's directory list is joined with spaces and escaped for a double-quoted bash string. It
 * is then formatted into COMMAND_TEMPLATE together with ERROR_CODE, and the result goes to
 * BashCommandExecutor. The executor's output decides the outcome: exactly SUCCESS_RESULT gives a
 * success response built from the headers and the script text, and any other output becomes a
 * CommandExecutorException. Parsing and formatting errors are caught and fail the same future.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.PrepareSegmentDataDirsRequest;
import ADBM.common.AdbmGrpcResponse;
import ADBM.common.Headers;

import io.arenadata.adbm.agent.dao.rocksDb.model.MessageContext;
import io.arenadata.adbm.agent.exception.CommandExecutorException;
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

import lombok.val;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PrepareClusterSegmentsDataDirsServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(PrepareClusterSegmentsDataDirsServiceHandler.class);
    /**
     * The script prints rc, which starts at the %d value. Only when the user is gpadmin is every
     * path created with mode 0700; rc is then 0 unless a mkdir fails, which sets it to mkdir's
     * exit code. The shell word-splits the paths, so a directory containing spaces becomes several
     * paths.
     */
    private static final String COMMAND_TEMPLATE = "#!/bin/bash\n\n" +
            "function prepare() {\n" +
            "  paths=$(echo $1)\n" +
            "  un=$(whoami)\n" +
            "  rc=%d\n" +
            "  if [ $un == \"gpadmin\" ]; then\n" +
            "    rc=0\n" +
            "    for path in $paths; do\n" +
            "      mkdir -p $path -m 0700 || rc=$?\n" +
            "    done\n" +
            "  fi\n" +
            "  echo $rc;\n" +
            "}\n\n" +
            "prepare \"%s\"";
    /**
     * The output must equal this string exactly, including the trailing newline that the script's
     * echo adds; any other text, even "0" without the newline, counts as failure.
     */
    private static final String SUCCESS_RESULT = "0\n";
    /**
     * The same value fills the script's starting rc and serves as the code of the thrown
     * CommandExecutorException.
     */
    private static final int ERROR_CODE = 1;

    private final BashCommandExecutor executor;

    public PrepareClusterSegmentsDataDirsServiceHandler(AdbmGrpcResponsePublisher publisher,
                                                        BashCommandExecutor executor,
                                                        CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.executor = executor;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        // Each get() on the Supplier builds and runs a new script.
        return () -> Future.future(promise -> {
            try {
                val request = (PrepareSegmentDataDirsRequest) ProtoUtil.jsonToProtobuf(message.body(), PrepareSegmentDataDirsRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // escape characters that are special inside a double-quoted bash string
                val dataDirs = String.join(" ", request.getDataDirList()).replaceAll("([\\\\\"$`])", "\\\\$1");
                // For example, directories /data/p1 and /data/m$1 become the argument "/data/p1
                // /data/m\$1", and the first %d becomes 1.
                val command = String.format(COMMAND_TEMPLATE, ERROR_CODE, dataDirs);

                // map turns the executor's output into a response. The CommandExecutorException
                // thrown inside it fails the mapped future instead of escaping, and onComplete
                // passes that failure to the promise.
                executor.execute(command)
                        .map(result -> {
                            if (SUCCESS_RESULT.equals(result)) {
                                // The generated script text, together with the request headers,
                                // goes into the success response.
                                return HandleResponseUtil.buildSuccessGrpcResponse(headers, command);
                            } else {
                                // The raw output goes into the message. A run as another user
                                // prints "1\n" and lands here; so does a failed mkdir, which
                                // prints its exit code.
                                throw new CommandExecutorException(ERROR_CODE, String.format("Failed to create segment's datadirs in current host; execution result: %s", result));
                            }
                        })
                        .onComplete(promise);
            } catch (Exception ex) {
                // Unlike the other handlers, this one leaves the headers out of the log line; the
                // exception and its stack trace are still logged.
                log.error("Prepare cluster segment's datadirs failed: " + ex.getMessage(), ex);
                promise.fail(ex);
            }
        });
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.PREPARE_SEGMENTS_DATA_DIRS;
    }
}

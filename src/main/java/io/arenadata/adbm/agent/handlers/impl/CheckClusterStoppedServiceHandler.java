/*
 * Verifies that no Postgres server is running in any requested data directory by running an
 * embedded bash script through BashCommandExecutor. The script finds postgresql.conf directly
 * inside each directory and asks pg_ctl status for each match. It prints 0 only when every status
 * reports no server running. That output decides between a success response and a
 * CommandExecutorException, and every error, including parse failures, completes the supplier's
 * future as failed.
 */
package io.arenadata.adbm.agent.handlers.impl;

import ADBM.agent.CheckClusterStoppedRequest;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CheckClusterStoppedServiceHandler extends AbstractServiceHandler {
    private static final Logger log = LoggerFactory.getLogger(CheckClusterStoppedServiceHandler.class);
    /**
     * The %d is replaced with ERROR_CODE and the %s with the quoted directory list. The unquoted
     * $(echo $1) splits that single argument back into separate paths for find. A directory
     * without postgresql.conf at depth 1 is never checked and leaves rc at 0.
     */
    private static final String COMMAND_TEMPLATE = "#!/bin/bash\n\n" +
            "function check() {\n" +
            "  paths=$(echo $1)\n" +
            "  rc=0\n" +
            "  for config in $(find $paths -maxdepth 1 -type f -name \"postgresql.conf\"); do\n" +
            "    path=\"$(dirname \"$config\")\"\n" +
            "    # echo $(pg_ctl -D $path status)\n" +
            "    r=$(pg_ctl -D $path status | grep \"no server running\")\n" +
            "    if ! grep -q \"no server running\" <<< \"$r\"; then\n" +
            "      rc=%d;\n" +
            "    fi\n" +
            "  done\n" +
            "  echo $rc;\n" +
            "}\n" +
            "\n" +
            "check %s";
    /**
     * The script's exact stdout when rc stays 0, including echo's trailing newline.
     */
    private static final String SUCCESS_RESULT = "0\n";
    private static final int ERROR_CODE = 1;
    private final BashCommandExecutor executor;

    public CheckClusterStoppedServiceHandler(AdbmGrpcResponsePublisher publisher,
                                             BashCommandExecutor executor,
                                             CacheMessageService<String, MessageContext<String>> cacheMessageService) {
        super(publisher, cacheMessageService);
        this.executor = executor;
    }

    @Override
    protected Supplier<Future<AdbmGrpcResponse>> getExecutableFunction(Message<String> message, Headers headers) {
        return () -> Future.future(promise -> {
            try {
                CheckClusterStoppedRequest request = ProtoUtil.jsonToProtobuf(message.body(), CheckClusterStoppedRequest.newBuilder());
                log.debug("Received request for executing {}", message.body());
                // Directories are joined with spaces and quoted as one argument. For /d/p1 and
                // /d/m1 the last script line becomes check '/d/p1 /d/m1', and rc turns 1 if either
                // pg_ctl status output lacks "no server running".
                String command = String.format(COMMAND_TEMPLATE, ERROR_CODE,
                        shellQuote(String.join(" ", request.getDataDirList())));
                this.executor.execute(command)
                        .map(result -> {
                            if (SUCCESS_RESULT.equals(result)) {
                                return HandleResponseUtil.buildSuccessGrpcResponse(headers, command);
                            } else {
                                // Any other output, such as "1\n" when a server is still up, fails
                                // the future with ERROR_CODE.
                                throw new CommandExecutorException(ERROR_CODE, "Segments on the host have not been stopped");
                            }
                        }).onComplete(promise);
            } catch (Exception e) {
                log.error("Check cluster stopped action failed: " + e.getMessage(), e);
                promise.fail(e);
            }
        });
    }

    /**
     * Single-quotes the value and rewrites each embedded ' as '\'', so the joined directory list
     * reaches check as one argument.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public AgentOperation getOperation() {
        return AgentOperation.CHECK_CLUSTER_STOPPED;
    }
}

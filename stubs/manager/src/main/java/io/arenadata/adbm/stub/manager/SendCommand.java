// Stands in for the manager that commands the agents (not rebuilt): sends one request to an
// agent's AdbmAgentService and prints the reply as JSON.
// Usage: send <RpcName as in services.proto> <request.json> [agent host:port, default 127.0.0.1:9090]
package io.arenadata.adbm.stub.manager;

import ADBM.AdbmAgentServiceGrpc;
import ADBM.common.Headers;

import ch.qos.logback.classic.Level;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.ClientCalls;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SendCommand {
    private static final JsonFormat.Printer PRINTER = JsonFormat.printer().includingDefaultValueFields();

    @SuppressWarnings("unchecked")
    static void run(String[] args) throws Exception {
        // Without Spring Boot's logging setup, logback would print the gRPC client's debug lines.
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        if (args.length < 2) {
            System.err.println("usage: send <RpcName> <request.json> [agent host:port, default 127.0.0.1:9090]");
            System.exit(2);
        }
        MethodDescriptor<Message, Message> method = (MethodDescriptor<Message, Message>) AdbmAgentServiceGrpc
                .getServiceDescriptor().getMethods().stream()
                .filter(m -> m.getBareMethodName().equals(args[0]))
                .findFirst()
                .orElse(null);
        if (method == null) {
            System.err.println("AdbmAgentService has no RPC " + args[0] + " (names as in services.proto, e.g. ExecuteCommand)");
            System.exit(2);
        }
        Message.Builder request = ((MethodDescriptor.PrototypeMarshaller<Message>) method.getRequestMarshaller())
                .getMessagePrototype().newBuilderForType();
        JsonFormat.parser().merge(Files.readString(Path.of(args[1])), request);

        // Empty ids get fresh UUIDs, so one file can be sent again and again.
        FieldDescriptor field = request.getDescriptorForType().findFieldByName("headers");
        if (field != null) {
            Headers.Builder headers = ((Headers) request.getField(field)).toBuilder();
            if (headers.getId().isEmpty()) {
                headers.setId(UUID.randomUUID().toString());
            }
            if (headers.getOperationId().isEmpty()) {
                headers.setOperationId(UUID.randomUUID().toString());
            }
            request.setField(field, headers.build());
            System.err.println("headers: " + JsonFormat.printer().omittingInsignificantWhitespace().print(headers));
        }

        ManagedChannel channel = NettyChannelBuilder.forTarget(args.length > 2 ? args[2] : "127.0.0.1:9090")
                .usePlaintext().build();
        try {
            Message reply = ClientCalls.blockingUnaryCall(channel, method,
                    CallOptions.DEFAULT.withDeadlineAfter(60, TimeUnit.SECONDS), request.build());
            System.out.println(PRINTER.print(reply));
        } catch (StatusRuntimeException e) {
            System.err.println(args[0] + " failed: " + e.getStatus());
            System.exit(1);
        } finally {
            channel.shutdownNow();
        }
    }

    private SendCommand() {
    }
}

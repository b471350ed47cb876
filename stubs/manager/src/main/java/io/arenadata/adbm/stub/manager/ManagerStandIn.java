// Stands in for the manager that commands the agents (not rebuilt): runs the real Eureka server
// (spring-cloud-starter-netflix-eureka-server) and the manager's AdbmManagerService, which prints
// each AdbmGrpcResponse an agent sends as one JSON line on stdout. "send" calls an agent instead.
package io.arenadata.adbm.stub.manager;

import ADBM.AdbmManagerServiceGrpc;
import ADBM.common.AdbmGrpcResponse;

import com.google.protobuf.Empty;
import com.google.protobuf.util.JsonFormat;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
@EnableEurekaServer
public class ManagerStandIn {
    private static final JsonFormat.Printer PRINTER =
            JsonFormat.printer().includingDefaultValueFields().omittingInsignificantWhitespace();

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("send")) {
            SendCommand.run(Arrays.copyOfRange(args, 1, args.length));
        } else {
            SpringApplication.run(ManagerStandIn.class, args);
        }
    }

    @Bean(destroyMethod = "shutdownNow")
    public Server managerGrpcServer(@Value("${manager.grpc-port}") int port) throws IOException {
        Server server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                .addService(new AdbmManagerServiceGrpc.AdbmManagerServiceImplBase() {
                    @Override
                    public void sendAgentResponse(AdbmGrpcResponse response, StreamObserver<Empty> observer) {
                        try {
                            System.out.println(PRINTER.print(response));
                        } catch (IOException e) {
                            observer.onError(e);
                            return;
                        }
                        observer.onNext(Empty.getDefaultInstance());
                        observer.onCompleted();
                    }
                })
                .build()
                .start();
        System.err.println("manager stand-in: AdbmManagerService on 127.0.0.1:" + port
                + ", Eureka on http://127.0.0.1:8761/eureka/");
        return server;
    }
}

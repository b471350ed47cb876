/*
 * Binds the server.grpc settings into a bean named grpcProperties. They cover the server host and
 * port, timeout, retry count, and the client compression switch and compressor name. A nested
 * group holds Netty server tuning values.
 */
package io.arenadata.adbm.agent.configuration.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component("grpcProperties")
@ConfigurationProperties(prefix = "server.grpc")
public class GrpcProperties {
    private String host;
    private int port;
    private int timeout;
    private int retryCount;
    private NettyServerProperties nettyServerProperties;
    private boolean grpcClientCompressionEnabled;
    private String grpcClientCompressorName;

    @Data
    public static class NettyServerProperties {
        private Integer flowControlWindow;
        private Integer initialFlowControlWindow;
        private Integer maxConcurrentCallsPerConnection;
        private Long keepAliveTime;
        private Long keepAliveTimeout;
        private Long permitKeepAliveTime;
        private Boolean permitKeepAliveWithoutCalls;
        private Long maxConnectionAge;
        private Long maxConnectionAgeGrace;
        private Integer maxConnectionIdle;
        private Integer maxInboundMessageSize;
        private Integer maxInboundMetadataSize;
    }
}

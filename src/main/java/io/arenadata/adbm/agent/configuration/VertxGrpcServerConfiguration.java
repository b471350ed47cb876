/*
 * Assembles the Vert.x-backed gRPC server that exposes the agent service on the configured host
 * and port. TLS is added only when SSL properties are enabled. In that case trust and key material
 * come from the configured stores, and the client-auth mode is converted from the shaded gRPC
 * Netty enum to the Vert.x one. Optional Netty tuning is applied next; each setting is applied
 * only if its property is non-null, so unset values keep the Netty defaults. The server is
 * returned built but not started.
 */
package io.arenadata.adbm.agent.configuration;

import io.arenadata.adbm.agent.configuration.properties.GrpcProperties;
import io.arenadata.adbm.agent.configuration.properties.SslProperties;
import io.arenadata.adbm.agent.grpc.VertxGrpcAdbmAgentService;
import io.arenadata.adbm.common.utils.SslUtils;
import io.grpc.netty.NettyServerBuilder;
import io.vertx.core.Vertx;
import io.vertx.core.http.ClientAuth;
import io.vertx.core.net.KeyCertOptions;
import io.vertx.core.net.TrustOptions;
import io.vertx.grpc.VertxServer;
import io.vertx.grpc.VertxServerBuilder;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VertxGrpcServerConfiguration {
    private static final Logger log = LoggerFactory.getLogger(VertxGrpcServerConfiguration.class);

    @Bean("vertxServer")
    public VertxServer vertxServer(@Qualifier("coreVertx") Vertx grpcVertx,
                                   GrpcProperties grpcProperties,
                                   SslProperties sslProperties,
                                   VertxGrpcAdbmAgentService vertxGrpcAdbmAgentService) {
        val grpcServerBuilder = VertxServerBuilder
                .forAddress(grpcVertx,
                        grpcProperties.getHost(),
                        grpcProperties.getPort())
                .addService(vertxGrpcAdbmAgentService);

        // When disabled the server listens in plaintext, and none of the store properties are
        // read.
        if (sslProperties.isEnabled()) {
            grpcServerBuilder.useSsl(options -> {
                // ALPN is needed because gRPC over TLS negotiates HTTP/2 through it; without it,
                // h2 clients cannot agree on a protocol.
                options.setSsl(true)
                        .setUseAlpn(true)
                        .setClientAuth(getVertxClientAuth(SslUtils.getClientAuth(sslProperties.getClientAuth())))
                        .setTrustOptions(TrustOptions.wrap(
                                SslUtils.getTrustManagerFactory(
                                        sslProperties.getTrustStoreType(),
                                        sslProperties.getTrustStore(),
                                        sslProperties.getTrustStorePassword()
                                ))
                        )
                        .setKeyCertOptions(KeyCertOptions.wrap(
                                SslUtils.getKeyManagerFactory(
                                        sslProperties.getKeyStoreType(),
                                        sslProperties.getKeyStore(),
                                        sslProperties.getKeyStorePassword()
                                ))
                        );
            });
        }

        // A null nested Netty block skips all tuning, leaving every Netty default in place.
        Optional.ofNullable(grpcProperties.getNettyServerProperties())
                .ifPresent(properties -> setNettyServerBuilder(properties, grpcServerBuilder.nettyBuilder()));

        return grpcServerBuilder.build();
    }

    /**
     * OPTIONAL maps to REQUEST: the server asks for a client certificate but still completes the
     * handshake without one. NONE and any other value fall back to no client authentication.
     */
    private ClientAuth getVertxClientAuth(io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth clientAuth) {
        switch (clientAuth) {
            case REQUIRE:
                return ClientAuth.REQUIRED;
            case OPTIONAL:
                return ClientAuth.REQUEST;
            case NONE:
            default:
                return ClientAuth.NONE;
        }
    }

    /**
     * Each property is applied independently, and null leaves the Netty default. Durations are
     * read as milliseconds, so a keepAliveTime of 30000 becomes 30 seconds.
     */
    private void setNettyServerBuilder(GrpcProperties.NettyServerProperties nettyServerProperties,
                                       NettyServerBuilder builder) {
        Optional.ofNullable(nettyServerProperties.getFlowControlWindow())
                .ifPresent(builder::flowControlWindow);
        Optional.ofNullable(nettyServerProperties.getInitialFlowControlWindow())
                .ifPresent(builder::initialFlowControlWindow);
        Optional.ofNullable(nettyServerProperties.getMaxConcurrentCallsPerConnection())
                .ifPresent(builder::maxConcurrentCallsPerConnection);
        Optional.ofNullable(nettyServerProperties.getKeepAliveTime())
                .ifPresent(value -> builder.keepAliveTime(value, TimeUnit.MILLISECONDS));
        Optional.ofNullable(nettyServerProperties.getKeepAliveTimeout())
                .ifPresent(value -> builder.keepAliveTimeout(value, TimeUnit.MILLISECONDS));
        Optional.ofNullable(nettyServerProperties.getPermitKeepAliveTime())
                .ifPresent(value -> builder.permitKeepAliveTime(value, TimeUnit.MILLISECONDS));
        // The only boolean here; when true, clients may send keep-alive pings while no call is
        // active.
        Optional.ofNullable(nettyServerProperties.getPermitKeepAliveWithoutCalls())
                .ifPresent(builder::permitKeepAliveWithoutCalls);
        Optional.ofNullable(nettyServerProperties.getMaxConnectionAge())
                .ifPresent(value -> builder.maxConnectionAge(value, TimeUnit.MILLISECONDS));
        Optional.ofNullable(nettyServerProperties.getMaxConnectionAgeGrace())
                .ifPresent(value -> builder.maxConnectionAgeGrace(value, TimeUnit.MILLISECONDS));
        Optional.ofNullable(nettyServerProperties.getMaxConnectionIdle())
                .ifPresent(value -> builder.maxConnectionIdle(value, TimeUnit.MILLISECONDS));
        // Message and metadata size limits are passed through unchanged, in the bytes
        // NettyServerBuilder expects.
        Optional.ofNullable(nettyServerProperties.getMaxInboundMessageSize())
                .ifPresent(builder::maxInboundMessageSize);
        Optional.ofNullable(nettyServerProperties.getMaxInboundMetadataSize())
                .ifPresent(builder::maxInboundMetadataSize);
    }
}

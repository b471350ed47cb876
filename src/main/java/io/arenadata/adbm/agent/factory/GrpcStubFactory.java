/*
 * Builds a Vert.x gRPC client stub for the manager service at a given target address.
 * GrpcProperties supply the connect timeout, retry attempts and optional compression.
 * SslProperties decide between a TLS channel with client keys and a plaintext one.
 */
package io.arenadata.adbm.agent.factory;

import ADBM.VertxAdbmManagerServiceGrpc;

import io.arenadata.adbm.agent.configuration.properties.GrpcProperties;
import io.arenadata.adbm.agent.configuration.properties.SslProperties;
import io.arenadata.adbm.common.utils.SslUtils;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.netty.channel.ChannelOption;

import javax.net.ssl.SSLException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class GrpcStubFactory {
    private final GrpcProperties grpcProperties;
    private final SslProperties sslProperties;

    /**
     * Each call builds a fresh channel and stub. SSLException surfaces when the TLS context cannot
     * be built.
     */
    public VertxAdbmManagerServiceGrpc.AdbmManagerServiceVertxStub getManagerStub(String target) throws SSLException {
        NettyChannelBuilder channelBuilder = NettyChannelBuilder
                .forTarget(target)
                .withOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, grpcProperties.getTimeout())
                .maxRetryAttempts(grpcProperties.getRetryCount());

        // With SSL on, the client presents keys from the configured key store and checks the
        // server against the trust store. SslUtils loads both stores from their type, location and
        // password.
        if (sslProperties.isEnabled()) {
            channelBuilder.sslContext(GrpcSslContexts.forClient()
                    .clientAuth(SslUtils.getClientAuth(sslProperties.getClientAuth()))
                    .keyManager(SslUtils.getKeyManagerFactory(sslProperties.getKeyStoreType(), sslProperties.getKeyStore(), sslProperties.getKeyStorePassword()))
                    .trustManager(SslUtils.getTrustManagerFactory(sslProperties.getTrustStoreType(), sslProperties.getTrustStore(), sslProperties.getTrustStorePassword()))
                    .build());
        } else {
            // Without SSL the channel carries unencrypted traffic.
            channelBuilder.usePlaintext();
        }

        VertxAdbmManagerServiceGrpc.AdbmManagerServiceVertxStub stub = VertxAdbmManagerServiceGrpc.newVertxStub(channelBuilder.build());
        // withCompression returns a new stub rather than changing this one, hence the
        // reassignment.
        if (grpcProperties.isGrpcClientCompressionEnabled()) {
            stub = stub.withCompression(grpcProperties.getGrpcClientCompressorName());
        }

        return stub;
    }
}

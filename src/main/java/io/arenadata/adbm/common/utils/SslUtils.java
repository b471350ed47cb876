/*
 * Builds the SSL pieces for gRPC: a netty ClientAuth mode from a configured string, and key and
 * trust manager factories loaded from a key store. Both factory methods load the store through
 * loadStore and wrap any failure in an IllegalStateException naming the store path, so callers see
 * one unchecked exception type.
 */
package io.arenadata.adbm.common.utils;

import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

public final class SslUtils {

    /**
     * Accepts netty's names (NONE, OPTIONAL, REQUIRE) and Spring's (none, want, need).
     */
    public static ClientAuth getClientAuth(String clientAuth) {
        // Null, and any string that matches no case below, such as "yes", gives NONE. Input is
        // trimmed and upper-cased first, so " need " gives REQUIRE.
        if (clientAuth == null) {
            return ClientAuth.NONE;
        }
        switch (clientAuth.trim().toUpperCase()) {
            case "REQUIRE":
            case "NEED":
                return ClientAuth.REQUIRE;
            case "OPTIONAL":
            case "WANT":
                return ClientAuth.OPTIONAL;
            default:
                return ClientAuth.NONE;
        }
    }

    public static KeyManagerFactory getKeyManagerFactory(String storeType, String storePath, String password) {
        try {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password is passed both to open the store and to unlock its keys.
            factory.init(loadStore(storeType, storePath, password), toChars(password));
            return factory;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load key store " + storePath + ": " + e.getMessage(), e);
        }
    }

    public static TrustManagerFactory getTrustManagerFactory(String storeType, String storePath, String password) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(loadStore(storeType, storePath, password));
            return factory;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load trust store " + storePath + ": " + e.getMessage(), e);
        }
    }

    /**
     * The path is a file path, or a class path resource when no such file exists.
     */
    private static KeyStore loadStore(String storeType, String storePath, String password) throws Exception {
        // A null type falls back to the JVM's default key store type.
        KeyStore store = KeyStore.getInstance(storeType == null ? KeyStore.getDefaultType() : storeType);
        // A path that exists on disk wins. Otherwise a leading slash is stripped and re-added, so
        // "certs/ks.p12" and "/certs/ks.p12" both resolve to the class path resource
        // "/certs/ks.p12".
        try (InputStream in = Files.exists(Paths.get(storePath))
                ? Files.newInputStream(Paths.get(storePath))
                : SslUtils.class.getResourceAsStream("/" + storePath.replaceFirst("^/", ""))) {
            if (in == null) {
                throw new IllegalArgumentException("Store not found: " + storePath);
            }
            store.load(in, toChars(password));
        }
        return store;
    }

    private static char[] toChars(String password) {
        // A null password gives a null array, which KeyStore.load accepts by skipping the
        // integrity check.
        return password == null ? null : password.toCharArray();
    }

    private SslUtils() {
    }
}

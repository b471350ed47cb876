package io.arenadata.adbm.common.utils;

import io.vertx.core.Future;

/**
 * Runs blocking code off the event loop; a thrown exception fails the returned future.
 */
public interface FutureExecutor {
    <T> Future<T> tryExecuteBlocking(ThrowableSupplier<T> supplier);

    Future<Void> tryExecuteBlocking(ThrowableRunnable runnable);
}

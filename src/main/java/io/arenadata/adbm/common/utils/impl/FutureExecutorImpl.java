/*
 * Implements FutureExecutor on Vert.x worker threads, with the runnable form delegating to the
 * supplier form.
 */
package io.arenadata.adbm.common.utils.impl;

import io.arenadata.adbm.common.utils.FutureExecutor;
import io.arenadata.adbm.common.utils.ThrowableRunnable;
import io.arenadata.adbm.common.utils.ThrowableSupplier;
import io.vertx.core.Future;
import io.vertx.core.Vertx;

public class FutureExecutorImpl implements FutureExecutor {
    private final Vertx vertx;

    public FutureExecutorImpl(Vertx vertx) {
        this.vertx = vertx;
    }

    @Override
    public <T> Future<T> tryExecuteBlocking(ThrowableSupplier<T> supplier) {
        // Unordered, so several blocking calls joined together run in parallel.
        return vertx.executeBlocking(promise -> {
            try {
                promise.complete(supplier.get());
            } catch (Throwable e) {
                promise.fail(e);
            }
        }, false);
    }

    @Override
    public Future<Void> tryExecuteBlocking(ThrowableRunnable runnable) {
        // The runnable is wrapped as a supplier of null, so the Void future completes with null.
        return tryExecuteBlocking(() -> {
            runnable.run();
            return null;
        });
    }
}

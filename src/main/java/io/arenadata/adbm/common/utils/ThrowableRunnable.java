/*
 * A no-argument action whose run may throw any checked exception.
 */
package io.arenadata.adbm.common.utils;

@FunctionalInterface
public interface ThrowableRunnable {
    void run() throws Exception;
}

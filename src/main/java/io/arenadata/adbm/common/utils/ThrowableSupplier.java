/*
 * A value supplier whose get may throw any checked exception.
 */
package io.arenadata.adbm.common.utils;

@FunctionalInterface
public interface ThrowableSupplier<T> {
    T get() throws Exception;
}

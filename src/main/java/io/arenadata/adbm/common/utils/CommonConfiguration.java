/*
 * Holds one shared UTC system clock; the class cannot be instantiated.
 */
package io.arenadata.adbm.common.utils;

import java.time.Clock;

public final class CommonConfiguration {
    public static final Clock SYSTEM_CLOCK = Clock.systemUTC();

    private CommonConfiguration() {
    }
}

package io.arenadata.adbm.agent.utils;

import java.math.BigInteger;

public final class LsnUtil {

    /**
     * A WAL location "X/Y" (two hexadecimal halves) as the number X * 2^32 + Y, e.g. "1/0" gives
     * 4294967296.
     */
    public static BigInteger lsnToBigInt(String lsn) {
        String[] parts = lsn.trim().split("/");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Not a WAL location: " + lsn);
        }
        return new BigInteger(parts[0], 16).shiftLeft(32).add(new BigInteger(parts[1], 16));
    }

    private LsnUtil() {
    }
}

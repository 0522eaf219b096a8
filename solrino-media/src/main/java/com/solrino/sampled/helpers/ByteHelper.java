/*
 * Static helpers that read little-endian values from byte arrays through Commons IO EndianUtils,
 * plus unsigned widening of a single byte.
 */
package com.solrino.sampled.helpers;

import org.apache.commons.io.EndianUtils;

/**
 * Little-endian byte conversions.
 */
public final class ByteHelper {

    private ByteHelper() {
    }

    public static int unsigned(byte b) {
        // Maps -1 to 255, so results lie in 0..255.
        return Byte.toUnsignedInt(b);
    }

    public static short byte2short(byte[] a, int off) {
        return EndianUtils.readSwappedShort(a, off);
    }

    public static int byte2int(byte[] a, int off) {
        return EndianUtils.readSwappedInteger(a, off);
    }
}

package com.quavador.common;

/**
 * File names made from a hash of a key, so one key always maps to one file.
 */
public final class HashUtils {

    private HashUtils() {
    }

    /** The SHA-1 hex of key followed by suffix. */
    public static String getHexName(String key, String suffix) {
        return Util.SHA1(key) + suffix;
    }
}

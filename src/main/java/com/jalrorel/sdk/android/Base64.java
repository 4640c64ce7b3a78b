package com.jalrorel.sdk.android;

/**
 * The Base64 form in which the store wrappers keep their purchased SKUs in SharedPreferences.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }

    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.DEFAULT);
    }
}

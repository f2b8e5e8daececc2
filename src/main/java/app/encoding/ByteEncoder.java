/*
 * Base64 helpers using NO_WRAP, so the output never contains line breaks, however long the input.
 */
package app.encoding;

import android.util.Base64;

/**
 * Base64 编码
 */
public class ByteEncoder {
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}

/*
 * Scales a bitmap so its longer side is at most 150 pixels, then re-encodes it at falling quality
 * until the data fits in MAX_BYTES.
 */
package util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 微信缩略图压缩：缩略图数据不能超过 32KB
 */
public class BitmapUtils {
    private static final int MAX_BYTES = 32 * 1024;

    public static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format) {
        Bitmap scaled = bitmap;
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > 150) {
            // Both sides scale by 150 / side with integer division, so 300 by 200 becomes 150 by
            // 100.
            scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 150 / side, bitmap.getHeight() * 150 / side, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        do {
            out.reset();
            scaled.compress(format, quality, out);
            quality -= 10;
        } while (out.size() > MAX_BYTES && quality > 0);
        return out.toByteArray();
    }
}

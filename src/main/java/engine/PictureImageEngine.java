/*
 * PictureSelector image engine that decodes images with BitmapFactory on the calling thread,
 * downsampling by powers of two to fit a target size. Paths starting with "/" are opened as files;
 * anything else is parsed as a URI, and both are read through ContentResolver. When decoding
 * fails, the view gets a null bitmap and is cleared. The pause and resume hooks do nothing because
 * nothing is queued.
 */
package engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.luck.picture.lib.engine.ImageEngine;

import java.io.IOException;
import java.io.InputStream;

/**
 * PictureSelector 的图片加载：按目标尺寸采样解码 content:// 或文件路径的图片
 */
public class PictureImageEngine implements ImageEngine {

    /**
     * The engine holds no state, so one shared instance serves all callers.
     */
    private static final PictureImageEngine INSTANCE = new PictureImageEngine();

    public static PictureImageEngine getInstance() {
        return INSTANCE;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        // With no size from the caller, images are sampled for a 1080×1920 target.
        imageView.setImageBitmap(decode(context, url, 1080, 1920));
    }

    @Override
    public void loadImage(Context context, ImageView imageView, String url, int maxWidth, int maxHeight) {
        imageView.setImageBitmap(decode(context, url, maxWidth, maxHeight));
    }

    @Override
    public void loadAlbumCover(Context context, String url, ImageView imageView) {
        imageView.setImageBitmap(decode(context, url, 180, 180));
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        imageView.setImageBitmap(decode(context, url, 200, 200));
    }

    @Override
    public void pauseRequests(Context context) {
    }

    @Override
    public void resumeRequests(Context context) {
    }

    private static Bitmap decode(Context context, String url, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels. Because that pass
        // consumes the stream, it is reopened for the real decode.
        options.inJustDecodeBounds = true;
        try {
            try (InputStream is = open(context, url)) {
                BitmapFactory.decodeStream(is, null, options);
            }
            int sample = 1;
            // Doubles the sample while halving once more still covers the target on both sides.
            // For example, 4000×3000 for 200×200 stops at sample 8, giving 500×375, because
            // 3000/16 = 187 < 200. A non-positive target, or unknown bounds of -1, keeps sample 1.
            while (width > 0 && height > 0 && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            try (InputStream is = open(context, url)) {
                return BitmapFactory.decodeStream(is, null, options);
            }
        } catch (IOException | SecurityException e) {
            // Read errors and a missing permission for the URI both give a null bitmap.
            return null;
        }
    }

    private static InputStream open(Context context, String url) throws IOException {
        Uri uri = url.startsWith("/") ? Uri.fromFile(new java.io.File(url)) : Uri.parse(url);
        return context.getContentResolver().openInputStream(uri);
    }
}

/*
 * Covers both directions of the page's QR support. generateQRCode returns a PNG data URL that
 * QRCodeDecoder reads back, and the scan screen decodes a picture chosen in the picture selector
 * and hands the text to the page. pickPicture runs the shared path, from the page's scan call
 * through the started activity to the selector's result, serving the picture's bytes through the
 * content resolver. A small PatternScanner subclass opens up the protected pattern checks for
 * direct testing.
 */
package com.belromex.chuanbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.belromex.chuanbo.activity.MainActivity;
import com.belromex.chuanbo.activity.QRCodeActivity;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.BitArray;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.decode.PatternScanner;
import config.Constants;
import qrcode.QRCodeDecoder;
import qrcode.QrCodeEncoder;

/** Making a QR code for the page, and scanning one from a picture. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

    @Test
    public void generatedQrCodeDecodesBackToItsText() throws Exception {
        TestSupport.clearFileProviderCache();
        MainActivity activity = TestSupport.startAndAgree().get();
        // The non-ASCII path checks that the text survives encoding; "300" is the side length in
        // pixels, passed as a string.
        String answer = activity.generateQRCode("https://example.org/会议/42", "300");
        assertTrue(answer.startsWith("data:image/png;base64,"));
        // The Base64 part is whatever follows the data URL prefix.
        byte[] png = Base64.decode(answer.substring("data:image/png;base64,".length()), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The decoded side matches the requested 300.
        assertEquals(300, bitmap.getWidth());
        assertEquals("https://example.org/会议/42", QRCodeDecoder.decode(bitmap));
    }

    private static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument is ignored and the modules stay sharp.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Opens the scan screen from the page and picks the gallery picture with this content. */
    private QRCodeActivity pickPicture(MainActivity main, long mediaId, byte[] picture) throws Exception {
        // The page's scan call starts QRCodeActivity for a result.
        main.openScanQRCode();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRCodeActivity.class.getName(), started.intent.getComponent().getClassName());
        // Built from the started intent so that its result can later be fed back to main.
        QRCodeActivity scan = Robolectric.buildActivity(QRCodeActivity.class, started.intent).setup().get();
        // Cleared so the picker opens even if another pick happened moments earlier.
        TestSupport.forgetPictureSelectorClicks();
        scan.findViewById(R.id.open_img_select_iv).performClick();
        // The media store URI for this id, which the scan screen reads.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);
        // Without a registered stream the URI cannot be opened, which is how the unreadable case
        // is played.
        if (picture != null) {
            shadowOf(scan.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
        }
        LocalMedia media = new LocalMedia();
        media.setId(mediaId);
        ArrayList<LocalMedia> result = new ArrayList<>();
        result.add(media);
        // Stands in for the user finishing the pick with this one picture.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(result);
        return scan;
    }

    @Test
    public void scannedTextReachesThePage() throws Exception {
        TestSupport.clearFileProviderCache();
        MainActivity main = TestSupport.startAndAgree().get();
        byte[] picture = png(QrCodeEncoder.encode("会议码 A-17", 400, null));
        QRCodeActivity scan = pickPicture(main, 42, picture);
        // The test waits because the screen closes only after decoding has finished.
        TestSupport.await(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("会议码 A-17", shadowOf(scan).getResultIntent().getStringExtra(Constants.QR_CODE_RESULT));

        // The main activity gets the scan result the way it would from the system.
        shadowOf(main).receiveResult(scan.getIntent(), Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        // The text goes to the page as a quoted argument to onScanQRCodeResult.
        assertEquals("javascript:onScanQRCodeResult(\"会议码 A-17\")", TestSupport.lastUrl(main));
    }

    @Test
    public void pictureWithoutCodeOrUnreadable() throws Exception {
        TestSupport.clearFileProviderCache();
        MainActivity main = TestSupport.startAndAgree().get();
        // A white picture decodes as an image but holds no code.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        QRCodeActivity scan = pickPicture(main, 7, png(blank));
        // No code found: a toast appears and the screen stays open for another pick.
        TestSupport.await(() -> "未读取到二维码".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(scan.isFinishing());

        // a picture that can no longer be read
        scan = pickPicture(main, 8, null);
        // A read failure gives a different toast and also keeps the screen open.
        TestSupport.await(() -> "读取二维码出错".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(scan.isFinishing());
        TestSupport.tapWord(scan, "返回");
        assertTrue(scan.isFinishing());
    }

    /** The smallest scanner over PatternScanner's rules. */
    private static final class Scanner extends PatternScanner {
        /**
         * Never called by these tests; only the static checks below matter.
         */
        @Override
        public Result decodeRow(int rowNumber, BitArray row, Map hints) {
            return null;
        }

        static boolean valid(int[] pattern) {
            // Both static helpers are protected in PatternScanner and reachable here through the
            // subclass.
            return isPatternValid(pattern);
        }

        static int best(int[] pattern, int[][] patterns) throws NotFoundException {
            return findBestMatch(pattern, patterns);
        }
    }

    @Test
    public void patternScannerRules() throws Exception {
        // The first two counts make 19 of 23, about 0.83 of the total, and no count is zero.
        assertTrue(Scanner.valid(new int[] {10, 9, 2, 2}));
        // the first two counts take too small or too large a share
        assertFalse(Scanner.valid(new int[] {5, 5, 5, 5}));
        // Here the first two make 40 of 42, about 0.95; in the line above they make 10 of 20,
        // exactly 0.5.
        assertFalse(Scanner.valid(new int[] {20, 20, 1, 1}));
        // a zero count, and a largest count ten times the smallest
        assertFalse(Scanner.valid(new int[] {10, 9, 2, 2, 0}));
        // 40 over 4 is exactly ten times.
        assertFalse(Scanner.valid(new int[] {40, 36, 8, 8, 4}));

        // Rows 1 and 2 are equal, and a match on them returns the earlier of the two.
        int[][] patterns = {{1, 1, 4}, {2, 1, 1}, {2, 1, 1}};
        // 20, 10, 10 is 2, 1, 1 scaled by ten, an exact match for row 1.
        assertEquals(1, Scanner.best(new int[] {20, 10, 10}, patterns));
        try {
            // Equal counts are close to none of the rows, so no match is good enough.
            Scanner.best(new int[] {10, 10, 10}, patterns);
            fail("no pattern matches");
        } catch (NotFoundException expected) {
            // the shared not-found instance
        }
    }
}

/*
 * Reads the decoded QR text out of a result intent under the Constants.QR_CODE_RESULT key.
 */
package scan;

import android.content.Intent;

import config.Constants;

public class ScanResultHelper {
    /**
     * QRCodeActivity 返回的二维码文字，没有时为 null
     */
    public static String parseResult(Intent data) {
        return data.getStringExtra(Constants.QR_CODE_RESULT);
    }
}

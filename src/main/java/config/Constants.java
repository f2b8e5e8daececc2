/*
 * Shared string key under which the QR code scan result is passed.
 */
package config;

public class Constants {
    /** 二维码识别结果 */
    public static final String QR_CODE_RESULT = "qr_code_result";
}

/*
 * Computes MD5 digests of files, streams or byte arrays and writes them as lowercase hex, 32
 * characters for the 16-byte digest. md5File opens the file and hands it to md5Stream, which reads
 * through a DigestInputStream to the end of the stream and then hex-encodes the digest with toHex.
 * Failures are logged and return an empty string instead of throwing.
 */
package app.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 一个MD5加密和校验的实现
 */
public class Md5Utils {
    /**
     * 将字节数组转换为16进制字符串
     *
     * @param bts 数据
     */
    public static String toHex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            // Masking with 0xFF turns negative bytes positive, and single digits get a leading
            // zero: 0x0A gives 0a, and (byte) -1 gives ff.
            tmp = Integer.toHexString(bts[i] & 0xFF);
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }

    public static String md5File(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            return md5Stream(fis);
        } catch (IOException e) {
            Log.e("FileUtils", "md5加密异常", e);
        }
        return "";
    }

    public static String md5Stream(InputStream inputStream){
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        // The stream is read to its end but not closed here; closing is left to the caller, as
        // md5File does with try-with-resources.
        DigestInputStream dis = new DigestInputStream(inputStream, messageDigest);
        byte[] buffer = new byte[2048];
        try {
            //noinspection StatementWithEmptyBody
            while (dis.read(buffer) != -1) {
            }
        } catch (IOException e) {
            Log.e("FileUtils", "md5加密异常", e);
            return "";
        }
        //通过字节数组获取16进制字符串
        return toHex(messageDigest.digest());
    }

    public static String md5Bytes(byte[] data) {
        //用于获取md5加密器
        MessageDigest messageDigest;
        try {
            //获取md5加密对象
            messageDigest = MessageDigest.getInstance("MD5");
            //使用指定的字节数组对摘要进行最后的更新，然后完成摘要的计算
            return toHex(messageDigest.digest(data));
        } catch (NoSuchAlgorithmException e) {
            Log.e("FileUtils", "md5加密异常", e);
            return "";
        }
    }
}

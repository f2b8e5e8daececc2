/*
 * Builds a string of len characters, each drawn uniformly from the 62 ASCII digits and letters by
 * a fresh java.util.Random; len 0 gives an empty string, and a negative len makes the
 * StringBuilder constructor throw.
 */
package app.util;

import java.util.Random;

public class RandomStrings {
    public static String randomString(int len) {
        String str = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random r = new Random();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            int index = r.nextInt(str.length());
            sb.append(str.charAt(index));
        }

        return sb.toString();
    }
}

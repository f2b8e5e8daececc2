/*
 * Formats a byte count in decimal units: above 1,000,000 it divides by 1e6 and appends M,
 * otherwise by 1e3 and appends KB, with up to two decimals; 1500000 gives 1.5M.
 */
package app.util;

import java.text.DecimalFormat;

public class FileSizeFormatter {
    public static String format(long file){
        DecimalFormat df = new DecimalFormat("#.##");
        String withSize;
        if (file > 1000000L){
            withSize = df.format((double) file / 1E6) + "M";
        }else {
            withSize = df.format((double) file / 1e3) + "KB";
        }
        return withSize;
    }
}

/*
 * Searches two string arrays for a substring match in one direction.
 */
package app.util;

public class StringUtils {
    /**
     * 判断 object 数组中是否有某项字串被 target 数组中的某项包含
     */
    public static boolean containsAny(String[] object, String... target) {
        for (String item : object) {
            for (String candidate : target) {
                // The target entry must contain the object entry, so CAMERA matches
                // android.permission.CAMERA but not the reverse; empty arrays give false.
                if (candidate.contains(item)) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Uses reflection to call getOsBrand on that system class and returns true only for Harmony,
 * ignoring case; any failure, including a missing class, is logged and gives false.
 */
package app.util;

public final class HarmonyOsUtils {
    public static boolean isHarmonyOs() {
        try {
            Class c = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = c.getMethod("getOsBrand").invoke(c);
            return "Harmony".equalsIgnoreCase(String.valueOf(osBrand));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }
}

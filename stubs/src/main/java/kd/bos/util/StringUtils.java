/*
 * Stand-in for the platform's string helper (host code, not this project's).
 */
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}

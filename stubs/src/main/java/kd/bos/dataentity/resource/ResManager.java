/*
 * Stand-in for the platform's resource manager (host code, not this project's): each text is
 * returned as the code gives it.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String module, Object... args) {
        return text;
    }
}

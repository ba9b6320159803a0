/*
 * String helpers for URL paths: taking the first segment, joining two parts with one slash, and
 * adding or removing a suffix.
 */
package app.util;

/**
 * Path string helpers.
 */
public class PathUtils {
    /**
     * The first part of a path: prefix("/echo/1", "/") and prefix("echo", "/") give "echo".
     */
    public static String prefix(String path, String separator) {
        // Only one leading separator is dropped: prefix("//a", "/") leaves "/a", whose next
        // separator is at index 0, so the result is "".
        String rest = path.startsWith(separator) ? path.substring(separator.length()) : path;
        int index = rest.indexOf(separator);
        return index < 0 ? rest : rest.substring(0, index);
    }

    /**
     * Joins two parts with exactly one "/": join("http://h/", "/") gives "http://h",
     * join("a", "b") gives "a/b".
     */
    public static String join(String first, String second) {
        String a = removeTrailing(first, "/");
        String b = second.startsWith("/") ? second.substring(1) : second;
        // An empty second part gives the first part without its trailing slash, so join("a/", "")
        // gives "a"; only one slash is trimmed on each side, so join("a//", "b") gives "a//b".
        return b.isEmpty() ? a : a + "/" + b;
    }

    public static String ensureSuffix(String text, String suffix) {
        return text.endsWith(suffix) ? text : text + suffix;
    }

    public static String removeTrailing(String text, String suffix) {
        // Removes a single copy only: removeTrailing("a//", "/") gives "a/".
        return text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text;
    }
}

/*
 * Logging and path helpers: trace formats its arguments and logs at info level under the tag
 * "trace", and deleteUriExtension strips the extension of the last path segment.
 */
package my;

import android.util.Log;

public class patch {
    public static void trace(String format, Object... args) {
        Log.i("trace", String.format(format, args));
    }

    // 去掉路径最后一段的扩展名
    public static String deleteUriExtension(String uri) {
        int dot = uri.lastIndexOf('.');
        // Comparing with the last slash keeps dots in folder names: "a/b.c/d" stays unchanged,
        // while "a/b/c.zip" gives "a/b/c".
        return dot > uri.lastIndexOf('/') ? uri.substring(0, dot) : uri;
    }
}

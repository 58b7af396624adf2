/*
 * Stand-in for the platform SDK's logger, which no registry serves: each line is handed on to
 * android.util.Log.
 */
package com.ykcloud.sdk.platformtools;

public class Log {
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}

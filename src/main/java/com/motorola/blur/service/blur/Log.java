package com.motorola.blur.service.blur;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The services' log: android.util.Log, filtered by one level for all tags. A null message is
 * logged as "null".
 */
public final class Log {
    private static volatile int sLevel = android.util.Log.DEBUG;

    private Log() {
    }

    /** Debuggable builds log from DEBUG up, others from INFO up, until setLogLevel says otherwise. */
    public static void setContext(Context context) {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        sLevel = debuggable ? android.util.Log.DEBUG : android.util.Log.INFO;
    }

    /** level is an android.util.Log priority as a string (e.g. "3" = DEBUG); null or garbage is ignored. */
    public static void setLogLevel(String level) {
        if (level == null) {
            return;
        }
        try {
            sLevel = Integer.parseInt(level.trim());
        } catch (NumberFormatException e) {
            android.util.Log.w("Log", "ignoring log level " + level);
        }
    }

    public static boolean isLoggable(String tag, int level) {
        return level >= sLevel;
    }

    public static void v(String tag, String msg) {
        if (isLoggable(tag, android.util.Log.VERBOSE)) {
            android.util.Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (isLoggable(tag, android.util.Log.DEBUG)) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (isLoggable(tag, android.util.Log.INFO)) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (isLoggable(tag, android.util.Log.WARN)) {
            android.util.Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (isLoggable(tag, android.util.Log.ERROR)) {
            android.util.Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (isLoggable(tag, android.util.Log.ERROR)) {
            android.util.Log.e(tag, String.valueOf(msg), t);
        }
    }
}

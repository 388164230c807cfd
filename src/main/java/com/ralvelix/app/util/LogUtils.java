package com.ralvelix.app.util;

import android.util.Log;

/**
 * @Description: 统一打印log信息
 */
public class LogUtils {

    /**
     * One switch for all levels, on by default.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        LogUtils.enabled = enabled;
    }

    private static String callerTag() {
        // Index 2 skips callerTag and the log method, so the tag is the caller's simple class
        // name, e.g. "com.ralvelix.app.config.VideoSyncHelper" gives "VideoSyncHelper". Another
        // wrapper layer would shift this index.
        StackTraceElement traceElement = ((new Exception()).getStackTrace())[2];
        String className = traceElement.getClassName();
        int indexOf = className.lastIndexOf(".") +1;
        return className.substring(indexOf, className.length());
    }

    public static void warn(String msg) {
        if (enabled)
            Log.w(callerTag(), msg);
    }

    public static void debug(String msg) {
        if (enabled)
            Log.d(callerTag(), msg);
    }
    public static void info(String msg) {
        if (enabled)
            Log.i(callerTag(), msg);
    }

    public static void error(String msg) {
        if (enabled)
            Log.e(callerTag(), msg);
    }
}

package com.evvirio.app.helpers;

import android.util.Log;

/*
    This class wraps the writing of debugging logs, simplifying the turning of logging on or off for debugging.
    If necessary it could be extended to include more sophisticated logging.
 */
public class Logger {
    private static String _tag = "com.evvirio.app";

    // Debug logging (currently turned off)
    public static void d(String message) {
        d(null, message);
    }

    /**
     * The body is empty, so every debug message is discarded.
     */
    public static void d(String subTag, String message) {
    }

    // Log warnings as errors so they show up
    public static void w(String message) {
        w(null, message);
    }

    /**
     * Warnings are written at error level.
     */
    public static void w(String subTag, String message) {
        String tag = makeTag(subTag);
        Log.e(tag, message);
    }

    /**
     * Example: "GetImageTask" gives "com.evvirio.app.GetImageTask". A null or empty subTag gives
     * "com.evvirio.app".
     */
    private static String makeTag(String subTag) {
        return _tag + ((subTag == null || subTag.equals("")) ? "" : "." + subTag);
    }
}

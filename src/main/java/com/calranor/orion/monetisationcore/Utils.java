/*
 * Static logging helpers that write debug, warning and error lines under one tag. isEnableDebug
 * reports whether that tag's debug level is currently loggable.
 */
package com.calranor.orion.monetisationcore;

import android.util.Log;

/**
 * Logging for the monetisation core, under one tag. Turning that tag's debug level on
 * (setprop log.tag.MonetisationCore DEBUG) also switches the shop calls to the dev server.
 */
public class Utils {

    private static final String TAG = "MonetisationCore";

    public static boolean isEnableDebug() {
        // Android's default level for a tag is INFO, so this is false until the tag's level is
        // raised to DEBUG or lower.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void Log(String message) {
        Log.d(TAG, message);
    }

    public static void LogWarning(String message) {
        Log.w(TAG, message);
    }

    public static void LogError(String message) {
        Log.e(TAG, message);
    }
}

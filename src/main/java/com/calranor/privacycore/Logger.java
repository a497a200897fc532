/*
 * Verbose and error logging for the privacy core under a fixed tag. It is switched by a flag that
 * each caller passes on every call, not by the tag's loggable level.
 */
package com.calranor.privacycore;

import android.util.Log;

/**
 * Logging for the privacy core. Nothing is written unless debugLog is true.
 */
public class Logger {

    private static final String TAG = "PrivacyCore";

    public static void logVerbose(boolean debugLog, String message) {
        if (debugLog) {
            Log.v(TAG, message);
        }
    }

    public static void logError(boolean debugLog, String message) {
        if (debugLog) {
            Log.e(TAG, message);
        }
    }
}

/*
 * Sends the app's log lines to the Android log at info level, each under its caller's tag.
 */
package com.ixvetro.libdropometer.service;

import android.util.Log;

/**
 * Writes the app's log lines to the Android log.
 */
public class IxvetroLogger {

    /**
     * Logs one line under the given tag; a null message (e.g. e.getMessage()) is logged as "null".
     * @param tag Source of the line
     * @param msg Text of the line
     */
    public static void writeLine(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}

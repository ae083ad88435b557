package com.evtetec.di;

import android.util.Log;

/**
 * Writes the library's debug and error lines to android.util.Log.
 */
public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}

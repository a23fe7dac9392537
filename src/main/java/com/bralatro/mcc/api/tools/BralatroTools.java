package com.bralatro.mcc.api.tools;

import android.util.Log;

/**
 * Helpers shared by the library's classes.
 */
public final class BralatroTools {

    /**
     * Only static helpers here; the private constructor keeps the class from being instantiated.
     */
    private BralatroTools() {
    }

    /**
     * Writes the exception and its stack trace to Android's log at error level under the given
     * tag.
     */
    public static void logException(String tag, Exception e) {
        Log.e(tag, e.toString(), e);
    }
}

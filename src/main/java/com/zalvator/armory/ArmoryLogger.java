package com.zalvator.armory;

import android.util.Log;

/**
 * Logging for the armory plug-ins.
 */
public class ArmoryLogger {
    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}

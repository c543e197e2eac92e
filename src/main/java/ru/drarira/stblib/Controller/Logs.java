package ru.drarira.stblib.Controller;

import android.util.Log;

/**
 * The app's log: every player and helper writes through consoleLog.
 */
public class Logs {

    /**
     * Writes the message to the Android log under the tag while log is true; a null message is
     * written as "null".
     */
    public static void consoleLog(boolean log, String tag, String message) {
        // String.valueOf turns a null message into "null", which ControllerTest checks, so a null
        // never reaches Log.d.
        if (log) Log.d(tag, String.valueOf(message));
    }
}

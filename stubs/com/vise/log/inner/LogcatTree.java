/* Replacement for the log library the module was written against (not served here), over Android's log. */
package com.vise.log.inner;

import android.util.Log;

/** Writes log lines to Android's log. */
public class LogcatTree {
    public void log(int priority, String message) {
        Log.println(priority, "ViseLog", message);
    }
}

/* Replacement for the log library the module was written against (not served here), over Android's log. */
package com.vise.log;

import android.util.Log;

import com.vise.log.inner.LogcatTree;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViseLog {
    private static final LogConfig logConfig = new LogConfig();
    private static final List<LogcatTree> trees = new CopyOnWriteArrayList<>();

    public static LogConfig getLogConfig() {
        return logConfig;
    }

    public static void plant(LogcatTree tree) {
        trees.add(tree);
    }

    /** Logs the message at info level through each planted tree, when logging is allowed. */
    public static void i(Object message) {
        if (logConfig.allowLog) {
            for (LogcatTree tree : trees) {
                tree.log(Log.INFO, String.valueOf(message));
            }
        }
    }

    public static class LogConfig {
        private volatile boolean allowLog;

        public LogConfig configAllowLog(boolean allowLog) {
            this.allowLog = allowLog;
            return this;
        }
    }
}

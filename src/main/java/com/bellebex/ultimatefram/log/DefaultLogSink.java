/*
 * Sends debug, warn and info messages through one print method to Logcat under a single tag. print
 * first consults the AppConfig singleton for a minimum priority and, in FULL mode, appends the
 * caller's stack location found by caller.
 */
package com.bellebex.ultimatefram.log;

import android.util.Log;

/**
 * 默认的日志输出, 写到系统日志(Logcat). 启用AppConfig时, 低于其呈现级别的日志不输出,
 * FULL模式在信息后附加调用位置
 */
public class DefaultLogSink implements LogSink {
    private static final String TAG = "Ultimate";

    @Override
    public void debug(String s, Object... o) {
        print(Log.DEBUG, s, o);
    }

    @Override
    public void warn(String s, Object... o) {
        print(Log.WARN, s, o);
    }

    @Override
    public void info(String s, Object... o) {
        print(Log.INFO, s, o);
    }

    private void print(int priority, String s, Object... o) {
        AppConfig config = AppConfig.getInstance();
        // Filtering applies only when AppConfig is enabled; a limit of Log.WARN, for example,
        // drops debug and info and keeps warn.
        if (config.isEnabled() && priority < config.getLimit()) return;
        // Arguments are formatted only when given, so a '%' in a plain message is left alone.
        String msg = o == null || o.length == 0 ? String.valueOf(s) : String.format(String.valueOf(s), o);
        if (config.isEnabled() && config.getMode() == ScaleMode.FULL) msg += " " + caller();
        Log.println(priority, TAG, msg);
    }

    /**
     * 调用Logger的代码位置, 形如 at Foo.bar(Foo.java:12)
     */
    private static String caller() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // The first frame outside this sink and Logger is the code that asked to log.
        for (StackTraceElement e : trace) {
            String cls = e.getClassName();
            if (!cls.equals(DefaultLogSink.class.getName()) && !cls.equals(Logger.class.getName()))
                return "at " + e;
        }
        return "";
    }
}

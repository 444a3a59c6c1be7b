/*
 * Static logging front that forwards debug, info and warn calls to one shared DefaultLogSink, but
 * only while AppContext.DEBUG is true; otherwise the call is dropped. Callers still build their
 * message arguments before the check runs.
 */
package com.bellebex.ultimatefram.log;

import com.bellebex.ultimatefram.app.AppContext;

/**
 * 简化日志信息的输出，只应用于程序Debug态输出日志因子
 */
public final class Logger {
    /**
     * 日志信息的输出接口
     */
    private static final LogSink sink = new DefaultLogSink();

    private Logger() {
    }

    /**
     * 打印调试日志信息
     */
    public static void debug(String s, Object... o) {
        if (AppContext.DEBUG) {
            sink.debug(s, o);
        }
    }

    /**
     * 打印提示日志信息
     */
    public static void info(String s, Object... o) {
        if (AppContext.DEBUG) {
            sink.info(s, o);
        }
    }

    /**
     * 打印警告日志信息
     */
    public static void warn(String s, Object... o) {
        if (AppContext.DEBUG) {
            sink.warn(s, o);
        }
    }
}

package com.bellebex.ultimatefram.log;

/**
 * 日志信息的输出接口
 */
public interface LogSink {
    /**
     * 填写调试信息
     */
    void debug(String s, Object... o);

    /**
     * 填写警告信息
     */
    void warn(String s, Object... o);

    /**
     * 填写提示信息
     */
    void info(String s, Object... o);
}

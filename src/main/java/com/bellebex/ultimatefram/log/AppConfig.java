/*
 * Singleton holder of log settings: a display level limit of 2, enabled false, a count of 0 and
 * scale mode FULL, all read through getters. getInstance locks on the class object, so concurrent
 * first calls still create a single instance that every caller shares.
 */
package com.bellebex.ultimatefram.log;

/**
 * 日志信息配置器
 */
public final class AppConfig {
    /**
     * 程序日志信息配置实例
     */
    private static AppConfig instance;
    /**
     * 日志信息的呈现级别
     */
    private int limit = 2;
    /**
     * 是否启用日志信息配置
     */
    private boolean enabled = false;
    /**
     * 记录次数
     */
    private int count = 0;
    /**
     * 指定呈现模式
     */
    private ScaleMode scale = ScaleMode.FULL;

    private AppConfig() {
    }

    /**
     * 获取日志配置信息实例
     * @return com.bellebex.ultimatefram.log.AppConfig 日志配置信息实例
     */
    public static AppConfig getInstance() {
        synchronized (AppConfig.class) {
            if (instance == null) {
                instance = new AppConfig();
            }
            return instance;
        }
    }

    public int getLimit() {
        return limit;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ScaleMode getMode() {
        return scale;
    }

    public int getCount() {
        return count;
    }
}

/*
 * Two modes for extended log detail: FULL keeps it, NONE drops it.
 */
package com.bellebex.ultimatefram.log;

/**
 * 日志拓展信息的模式，分别是详情模式，放弃拓展。
 */
public enum ScaleMode {
    FULL, NONE
}

/*
 * Holds process-wide state, currently just the session id.
 */
package com.solmeza.shgj.common;

/**
 * 全局变量
 *
 */
public class Globals {
    public static class Session {
        public static String sessionId = null ;
    }
}

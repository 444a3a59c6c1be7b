/*
 * Text request parameters built from parallel key and value arrays, skipping any pair where
 * ValueUtils.isAnyEmpty finds either side empty; a repeated key keeps its last value, and values
 * needs at least keys.length entries.
 */
package com.bellebex.ultimatefram.net;

import com.bellebex.ultimatefram.util.ValueUtils;

import java.util.HashMap;

/**
 * HTTP请求参数，一般用于Volley网络库请求资源使用
 */
public class ParamMap extends HashMap<String, String> {

    public ParamMap(String[] keys, String[] values) {
        super();
        if (keys != null && values != null) {
            for (int i = 0; i < keys.length; i++) {
                if (!ValueUtils.isAnyEmpty(keys[i]) && !ValueUtils.isAnyEmpty(values[i])) {
                    put(keys[i], values[i]);
                }
            }
        }
    }
}

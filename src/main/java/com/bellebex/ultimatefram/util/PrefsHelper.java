/*
 * Reads and writes SharedPreferences files in bulk, picking the typed getter or setter from the
 * first character of each key. getInstance stores the Context in a static field that the static
 * helpers read. It must therefore be called before getValues, putValues or getEditor, which
 * otherwise fail on a null context.
 */
package com.bellebex.ultimatefram.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * shared preference操作助手类
 */
public class PrefsHelper {

    private static PrefsHelper instance;

    protected static Context context;

    protected PrefsHelper(Context c) {
        context = c; //初始化上下文
    }

    public static PrefsHelper getInstance(Context c) {
        // a new Application (a new process, or a new test) brings its own preferences
        return instance == null || context != c ? (instance = new PrefsHelper(c)) : instance;
    }

    /**
     * 批量从Preference获取值, 通过分析keys数组元素类型调用不同的Get方法
     */
    public static Map<String, Object> getValues(String name, String[] keys) {
        SharedPreferences prefs = getPreferences(name);
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : keys) {
            // Prefixes i, l, s and b map to int, long, String and boolean; a key with any other
            // prefix is skipped, and an empty key throws. Absent keys get a fixed default for
            // their type; e.g. {"i_count"} on a new file gives i_count mapped to 0.
            switch (key.charAt(0)) {
                case 'i':
                    values.put(key, prefs.getInt(key, 0));
                    break;
                case 'l':
                    values.put(key, prefs.getLong(key, 0l));
                    break;
                case 's':
                    values.put(key, prefs.getString(key, ""));
                    break;
                case 'b':
                    values.put(key, prefs.getBoolean(key, false));
                    break;
            }
        }
        return values;
    }

    /**
     * 批量写值到Preference, 通过分析keys数组元素类型调用不同的Put方法
     */
    public static void putValues(String name, String[] keys, Object[] values) {
        SharedPreferences.Editor editor = getEditor(name);
        // values is read by index alongside keys and converted through toString, so it must be at
        // least as long and hold no nulls; e.g. "5" under an i_ key is stored as the int 5.
        for (int i = 0; i < keys.length; i++)
            switch (keys[i].charAt(0)) {
                case 'i':
                    editor.putInt(keys[i], Integer.valueOf(values[i].toString()));
                    break;
                case 'l':
                    editor.putLong(keys[i], Long.valueOf(values[i].toString()));
                    break;
                case 's':
                    editor.putString(keys[i], values[i].toString());
                    break;
                case 'b':
                    editor.putBoolean(keys[i], Boolean.valueOf(values[i].toString()));
                    break;
            }
        // commit writes all the keys of this one edit synchronously.
        editor.commit();
    }

    private static SharedPreferences getPreferences(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(String name) {
        return getPreferences(name).edit();
    }
}

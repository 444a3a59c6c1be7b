/*
 * Null and emptiness checks, HTTP status comparisons and a few small helpers. The general checks
 * rest on isEmpty, which counts a value as empty when it is null, the string "null", or has the
 * string form "[]", "{}" or "". isAnyEmpty and isAllEmpty also treat whitespace-only values as
 * empty.
 */
package com.bellebex.ultimatefram.util;

import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.bellebex.ultimatefram.app.AppContext;

/**
 * 数据校验
 */
public class ValueUtils {

    /**
     * 判断值是否为空
     */
    public static boolean isEmpty(Object b) {
        if (b == null || b.equals("null") || b.equals(null)) {
            return true;
        }
        // String concatenation catches empty collections and maps by their toString; e.g. an empty
        // ArrayList gives "[]".
        String s = b + "";
        if (s.equals("[]") || s.equals("{}") || s.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * 判断多个值是否为空
     */
    public static boolean isAnyEmpty(Object... bs) {
        // True as soon as one argument is empty or blank, e.g. ("a", " ") gives true; no arguments
        // gives false.
        for (Object b : bs) {
            if (isEmpty(b) || TextUtils.isEmpty((b + "").trim()))
                return true;
        }
        return false;
    }

    /**
     * 判断多个值是否全部为空
     */
    public static boolean isAllEmpty(Object... bs) {
        // False as soon as one argument has content; no arguments gives true.
        for (Object b : bs) {
            if (!isEmpty(b) && !TextUtils.isEmpty(b.toString().trim()))
                return false;
        }
        return true;
    }

    /**
     * 判断对象数组是否为空
     */
    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * 判断列表是否为空
     */
    public static boolean isListEmpty(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * 判断映射是否为空
     */
    public static boolean isMapEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    /**
     * 判断Json对象是否为空
     */
    public static boolean isJsonObjectEmpty(JSONObject object) {
        return object == null || object.length() == 0;
    }

    /**
     * 判断Json数组是否为空
     */
    public static boolean isJsonArrayEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }

    /**
     * 判断Http响应成功码
     */
    public static boolean isSuccessCode(Object code) {
        // Matches only the Integer or String form: a Long 200 is not equal to Integer 200, and a
        // null code throws.
        return code.equals(200) || code.equals("200");
    }

    /**
     * 判断Http响应成功创建码
     */
    public static boolean isCreatedCode(Object code) {
        return code.equals(201) || code.equals("201");
    }

    /**
     * 判断Http响应错误码
     */
    public static boolean isServerErrorCode(Object code) {
        return code.equals(500) || code.equals("500");
    }

    /**
     * 判断响应码是否为600
     */
    public static boolean isTimeoutCode(Object code) {
        return code.equals(600) || code.equals("600");
    }

    /**
     * 判断是否在Application初始化内
     */
    public static boolean checkApplication(Object object) {
        // Fails fast, with different exceptions for an uninitialised AppContext and for a null
        // object.
        if (AppContext.getInstance() == null) {
            throw new RuntimeException("Please extends UltimateApplication to init first.");
        } else if (object == null) {
            throw new NullPointerException("Must be inside the Application initialization.");
        }
        return true;
    }

    /**
     * transform null to ""
     */
    public static String toSafeString(Object o) {
        // Blank strings also come back empty, not just null.
        if (isAnyEmpty(o))
            return "";
        return o.toString();
    }

    /**
     * 获得首字母
     */
    public static String getFirstLetter(Object o) {
        // Empty input is converted as "#". The first character of the converted text is
        // upper-cased and kept only if it is a letter A to Z; anything else gives "#".
        String str = LetterConverter.getInstance().convert(isAnyEmpty(o) ? "#" : o.toString()).substring(0, 1).toUpperCase();
        return str.matches("[A-Z]") ? str.toUpperCase() : "#";
    }

    /**
     * Restores alpha, scale, translation and rotation to their identity values and puts the pivot
     * at the centre of the measured size; e.g. 100 by 51 gives pivot 50, 25 by integer division.
     * The interpolator of the view's animator is also cleared.
     */
    public static void resetViewState(final View view) {
        ViewCompat.setAlpha(view, 1);
        ViewCompat.setScaleY(view, 1);
        ViewCompat.setScaleX(view, 1);
        ViewCompat.setTranslationY(view, 0);
        ViewCompat.setTranslationX(view, 0);
        ViewCompat.setRotation(view, 0);
        ViewCompat.setRotationY(view, 0);
        ViewCompat.setRotationX(view, 0);
        view.setPivotY(view.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(view, view.getMeasuredWidth() / 2);
        ViewCompat.animate(view).setInterpolator(null);
    }
}

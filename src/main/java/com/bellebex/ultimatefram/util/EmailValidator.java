/*
 * Checks a whole string against Android's built-in email address pattern and treats null as
 * invalid.
 */
package com.bellebex.ultimatefram.util;

import android.util.Patterns;

/**
 * 邮箱地址格式校验
 */
public final class EmailValidator {

    private EmailValidator() {
    }

    /**
     * 整串符合邮箱地址格式时为true, null或空串为false
     */
    public static boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}

/*
 * Formats a price with at least one integer digit and exactly two decimals, printing negative zero
 * as "0.00".
 */
package com.bellebex.ultimatefram.util;

import java.text.DecimalFormat;

/**
 * 格式化价格
 */
public class PriceFormat {
    private static final DecimalFormat FORMATTER = new DecimalFormat("#0.00");

    public static String format(double price) {
        String text = FORMATTER.format(price);
        // Small negatives such as -0.004 round to "-0.00", which is turned into "0.00" here.
        if (text.equals("-0.00")) {
            text = "0.00";
        }
        return text;
    }
}

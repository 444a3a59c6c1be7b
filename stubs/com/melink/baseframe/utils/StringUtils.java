// Stand-in for the BQMM emoji SDK's StringUtils (com.melink.baseframe.utils): decodestr undoes the
// URL encoding (%xx, +) of an image address.
package com.melink.baseframe.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class StringUtils {
    public static String decodestr(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}

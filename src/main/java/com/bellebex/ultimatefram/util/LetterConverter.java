/*
 * Turns text into lowercase pinyin initials. Each non-ASCII char is encoded as GB2312, and its
 * two-byte code is placed among the ascending range starts in STARTS; every other char is kept.
 * getInstance creates the shared instance lazily, and convert walks the text one char at a time,
 * passing each non-ASCII char to toLetter.
 */
package com.bellebex.ultimatefram.util;

import java.nio.charset.Charset;

/**
 * 汉字转拼音首字母. GB2312一级汉字(0xB0A1-0xD7F9)按拼音排序, 每个声母字母占一段连续的区位,
 * 所以由汉字的GB2312编码即可查出首字母; 二级汉字(按部首排序)与其他字符原样保留
 */
public final class LetterConverter {
    private static LetterConverter instance;

    /** 各首字母在GB2312中的起始编码, 最后一项是一级汉字的结束位置之后 */
    private static final int[] STARTS = {
            0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
            0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6,
            0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1, 0xD7FA};
    /** 与STARTS一一对应(拼音没有i、u、v开头的音节) */
    private static final char[] LETTERS = {
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
            'r', 's', 't', 'w', 'x', 'y', 'z'};

    private final Charset gb2312 = Charset.forName("GB2312");

    private LetterConverter() {
    }

    public static synchronized LetterConverter getInstance() {
        // Created on the first call; synchronized so that concurrent first calls still end up
        // sharing one instance.
        if (instance == null) instance = new LetterConverter();
        return instance;
    }

    /**
     * 把每个一级汉字换成它拼音的首字母(小写), 其余字符不变, 例如"张三abc"得到"zsabc"
     */
    public String convert(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Chars below 0x80 skip the encoding step entirely; any other char goes through
            // toLetter, which may hand it back unchanged.
            sb.append(c < 0x80 ? c : toLetter(c));
        }
        return sb.toString();
    }

    private char toLetter(char c) {
        byte[] bytes = String.valueOf(c).getBytes(gb2312);
        // Anything that does not encode to exactly two bytes is returned as it is.
        if (bytes.length != 2) return c;
        int code = (bytes[0] & 0xff) << 8 | (bytes[1] & 0xff);
        if (code < STARTS[0] || code >= STARTS[STARTS.length - 1]) return c;
        // Scans from the last letter down and returns the first one whose start is at or below the
        // code. STARTS has one more entry than LETTERS, so its final entry serves only as the
        // upper bound tested above.
        for (int i = LETTERS.length - 1; i >= 0; i--) {
            if (code >= STARTS[i]) return LETTERS[i];
        }
        return c;
    }
}

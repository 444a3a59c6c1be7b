// Stand-in for the BQMM emoji SDK's BQMMMessageHelper (com.melink.bqmmsdk.sdk): helpers for the
// message data format, a JSON array of parts where [code,"1"] is an emoji and [text,"0"] is text.
// In a parsed part list, text parts are Strings and emoji parts are Emoji objects; as one string
// an emoji reads "[code]".
package com.melink.bqmmsdk.sdk;

import com.melink.bqmmsdk.bean.Emoji;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class BQMMMessageHelper {

    /** The emoji codes of a face message's data. */
    public static List<String> parseFaceMsgData(JSONArray data) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONArray part = data.optJSONArray(i);
            if (part != null && "1".equals(part.optString(1))) {
                codes.add(part.optString(0));
            }
        }
        return codes;
    }

    /** The parts of a mixed message's data: Strings for text, Emoji (code only) for emojis. */
    public static List<Object> parseMixedMsgData(JSONArray data) {
        List<Object> parts = new ArrayList<>();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONArray part = data.optJSONArray(i);
            if (part == null) {
                continue;
            }
            if ("1".equals(part.optString(1))) {
                parts.add(new Emoji(part.optString(0)));
            } else {
                parts.add(part.optString(0));
            }
        }
        return parts;
    }

    /** The parts as one string, each emoji as "[code]". */
    public static String parseMixedMsgToString(List<?> parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (part instanceof Emoji) {
                sb.append('[').append(((Emoji) part).getEmoCode()).append(']');
            } else {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    public static boolean isMixedMessage(List<?> parts) {
        for (Object part : parts) {
            if (part instanceof Emoji) {
                return true;
            }
        }
        return false;
    }

    /** The codes of the emojis among the parts. */
    public static List<String> findEmojiFormMixedMsg(List<?> parts) {
        List<String> codes = new ArrayList<>();
        for (Object part : parts) {
            if (part instanceof Emoji) {
                codes.add(((Emoji) part).getEmoCode());
            }
        }
        return codes;
    }

    /** Splits text back into parts: each "[code]" whose code is one of the emojis becomes that Emoji. */
    public static List<Object> parseMixedMsg(String text, List<Emoji> emojis) {
        List<Object> parts = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            Emoji found = null;
            int close = text.charAt(i) == '[' ? text.indexOf(']', i + 1) : -1;
            if (close > 0 && emojis != null) {
                String code = text.substring(i + 1, close);
                for (Emoji emoji : emojis) {
                    if (emoji != null && code.equals(emoji.getEmoCode())) {
                        found = emoji;
                        break;
                    }
                }
            }
            if (found != null) {
                if (plain.length() > 0) {
                    parts.add(plain.toString());
                    plain.setLength(0);
                }
                parts.add(found);
                i = close + 1;
            } else {
                plain.append(text.charAt(i));
                i++;
            }
        }
        if (plain.length() > 0) {
            parts.add(plain.toString());
        }
        return parts;
    }
}

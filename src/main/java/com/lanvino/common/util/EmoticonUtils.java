package com.lanvino.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns text emoticons into their Unicode characters before a message is sent. An emoticon is
 * replaced only where it stands as a word of its own (between spaces or at either end), so
 * addresses and links stay as they are.
 */
public class EmoticonUtils {

    private static final Map<String, String> EMOTICONS = new LinkedHashMap<String, String>();
    static {
        EMOTICONS.put(":-)", "\uD83D\uDE0A");
        EMOTICONS.put(":)", "\uD83D\uDE0A");
        EMOTICONS.put(";-)", "\uD83D\uDE09");
        EMOTICONS.put(";)", "\uD83D\uDE09");
        EMOTICONS.put(":-D", "\uD83D\uDE03");
        EMOTICONS.put(":D", "\uD83D\uDE03");
        EMOTICONS.put(":-(", "\uD83D\uDE1E");
        EMOTICONS.put(":(", "\uD83D\uDE1E");
        EMOTICONS.put(":-P", "\uD83D\uDE1B");
        EMOTICONS.put(":P", "\uD83D\uDE1B");
        EMOTICONS.put(":-O", "\uD83D\uDE2E");
        EMOTICONS.put(":O", "\uD83D\uDE2E");
        EMOTICONS.put(":'(", "\uD83D\uDE22");
        EMOTICONS.put("<3", "\u2764");
    }

    private static final Pattern PATTERN;
    static {
        StringBuilder alternatives = new StringBuilder();
        for (String emoticon : EMOTICONS.keySet()) {
            if (alternatives.length() > 0) {
                alternatives.append('|');
            }
            alternatives.append(Pattern.quote(emoticon));
        }
        PATTERN = Pattern.compile("(?<=^|\\s)(" + alternatives + ")(?=\\s|$)");
    }

    public static String injectEmoticons(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PATTERN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(EMOTICONS.get(matcher.group(1))));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}

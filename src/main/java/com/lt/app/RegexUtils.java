/*
 * Tests whether any part of an input matches a regex. Each distinct pattern string is compiled
 * once and then reused from a Hashtable cache.
 */
package com.lt.app;

import android.text.TextUtils;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexUtils {

    /**
     * Entries are never removed, so the cache gains one entry for each distinct regex string; 3 is
     * only the initial capacity.
     */
    private static final Dictionary<String, Pattern> patternCache = new Hashtable<String, java.util.regex.Pattern>(3);

    /**
     * 检查内容是否包含匹配正则表达式的部分
     * @param regexString 正则表达式
     * @param input 待匹配的内容
     * @return true为满足
     */
    public static final boolean matches(final String regexString, final String input) {
        if (TextUtils.isEmpty(regexString) || TextUtils.isEmpty(input)) {
            return false;
        }
        java.util.regex.Pattern pattern = patternCache.get(regexString);

        if (pattern == null) {
            pattern = java.util.regex.Pattern.compile(regexString);
            patternCache.put(regexString, pattern);
        }

        Matcher m = pattern.matcher(input);
        // find() accepts a match anywhere in the input, so matches("\\d", "a1") is true, while
        // String.matches would need the whole input to match.
        return m.find();
    }

}

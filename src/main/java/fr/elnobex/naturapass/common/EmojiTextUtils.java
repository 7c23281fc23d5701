/*
 * Escapes words that contain characters in selected Unicode ranges into Java escape sequences, so
 * they become plain ASCII, and leaves other words as they are.
 */
package fr.elnobex.naturapass.common;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class EmojiTextUtils {
    private static final String regexPattern = "[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}]";

    public static String encodeEmoji(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        StringBuilder encoded = new StringBuilder();
        // Splits on single spaces; words are rejoined with one space and trimmed, so leading and
        // trailing spaces are lost.
        String[] sub = str.split(" ");
        if (sub == null || sub.length == 0)
            return str;
        for (int i = 0; i < sub.length; i++) {
            String word = sub[i];
            if (isEmoji(word)) {
                encoded.append(StringEscapeUtils.escapeJava(word));
            } else {
                encoded.append(word);
            }
            encoded.append(" ");
        }
        return encoded.toString().trim();

    }

    private static boolean isEmoji(String str) {
        try {
            byte[] bytes = str.getBytes("UTF-8");
            String encoded = new String(bytes, "UTF-8");
            Pattern pattern = Pattern.compile(regexPattern);
            Matcher matcher = pattern.matcher(encoded);

            // Returns on the first code point found in U+1F000–U+1FAFF or U+2600–U+27BF.
            while (matcher.find()) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }
}

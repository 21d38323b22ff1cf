package app.emoji;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji in message text: chat text may carry emoji as numeric character references
 * ("&#x1F600;" or "&#128512;"), which are turned into the characters for display.
 */
public class EmojiText {

    private static final Pattern CHAR_REFERENCE = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);");

    private EmojiText() {
    }

    /**
     * The text ready for display, with numeric character references replaced by the characters
     * they name; null stays null.
     */
    public static CharSequence render(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        Matcher matcher = CHAR_REFERENCE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String ref = matcher.group(1);
            String replacement = matcher.group();
            try {
                int codePoint = ref.startsWith("x") ? Integer.parseInt(ref.substring(1), 16) : Integer.parseInt(ref);
                if (Character.isValidCodePoint(codePoint)) {
                    replacement = new String(Character.toChars(codePoint));
                }
            } catch (NumberFormatException e) {
                // keep the reference as it is
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * The text ready for sending: emoji (characters outside the basic plane, and the symbols
     * U+2600 to U+27BF) become numeric character references that render turns back; null stays
     * null.
     */
    public static String encode(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            if (codePoint > 0xFFFF || (codePoint >= 0x2600 && codePoint <= 0x27BF)) {
                out.append("&#x").append(Integer.toHexString(codePoint).toUpperCase()).append(';');
            } else {
                out.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return out.toString();
    }
}

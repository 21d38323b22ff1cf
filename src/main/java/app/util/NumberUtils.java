/*
 * Classifies the script of name text, and compares or splits phone numbers and SIP addresses.
 * detectScript walks a string code point by code point and sorts its letters into Unicode block
 * groups. isSupportedScript turns that result into the East Asian yes/no that
 * CallUtils.formatDisplayName uses to drop the space between name parts. isSameNumber delegates to
 * libphonenumber, and the local and domain helpers split an address at its last '@'.
 */
package app.util;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class NumberUtils {

    // Constants used to indicate currently detected script.

    public static final int SCRIPT_UNKNOWN = 0;
    /**
     * Result codes of detectScript; isSupportedScript accepts JAPANESE, KOREAN, CHINESE and CJK.
     */
    public static final int SCRIPT_LATIN = 1;
    public static final int SCRIPT_CJK = 2;
    public static final int SCRIPT_CHINESE = 3;
    public static final int SCRIPT_JAPANESE = 4;
    public static final int SCRIPT_KOREAN = 5;

    /**
     * Called after a CJK ideograph has been seen. It returns JAPANESE or KOREAN at the first
     * following kana, half-width/full-width or Hangul letter, and otherwise CJK, including when
     * nothing follows startIndex.
     */
    private static int detectScriptFrom(String text, int startIndex) {
        int length = text.length();
        int index;

        // Steps by Character.charCount so that a supplementary code point, such as a CJK Extension
        // B ideograph, is read as one letter and not as two surrogates.
        for (index = startIndex; index < length; index += Character.charCount(Character.codePointAt(text, index))) {
            int cp = Character.codePointAt(text, index);

            if (!Character.isLetter(cp)) {
                continue;
            }

            Character.UnicodeBlock block = Character.UnicodeBlock.of(cp);

            if (isJapaneseBlock(block)) {
                return SCRIPT_JAPANESE;

            }
            if (isKoreanBlock(block)) {
                return SCRIPT_KOREAN;
            }
        }

        return SCRIPT_CJK;
    }

    /*
     * Detects the script of the given text.
     *
     * NOTE: Latin characters can be mixed with
     *       East Asian characters, so after the
     *       first CJK character the letters that
     *       follow decide between CJK, Japanese
     *       and Korean.
     */
    private static int detectScript(String text) {
        // Stays UNKNOWN when the text has no letters at all, as in "123 -".
        int result = SCRIPT_UNKNOWN;

        if (text == null) {
            return SCRIPT_UNKNOWN;
        }

        int length = text.length();
        int index;

        for (index = 0; index < length; index += Character.charCount(Character.codePointAt(text, index))) {
            int cp = Character.codePointAt(text, index);

            if (!Character.isLetter(cp)) {
                continue;
            }

            Character.UnicodeBlock block = Character.UnicodeBlock.of(cp);
            // Latin only sets a provisional result; the scan continues because an East Asian
            // letter later in the string overrides it.
            if (isLatinBlock(block)) {
                result = SCRIPT_LATIN;

                continue;
            }

            if (isCjkBlock(block)) {
                // Example: a Latin letter, then a Han ideograph, then hiragana. The Latin letter
                // sets LATIN, the ideograph hands off here, and the hiragana makes
                // detectScriptFrom return JAPANESE. Ideographs with no kana or Hangul after them
                // give CJK.
                return detectScriptFrom(text, index + Character.charCount(cp));
            }

            if (isJapaneseBlock(block)) {
                return SCRIPT_JAPANESE;
            }

            if (isKoreanBlock(block)) {
                return SCRIPT_KOREAN;
            }

            // Any other letter, such as Cyrillic or Greek, also counts as LATIN.
            result = SCRIPT_LATIN;
        }

        return result;
    }

    /**
     * Detect if text is written in an East Asian script.
     */
    public static boolean isSupportedScript(String text) {
        int script = detectScript(text);

        return (script == SCRIPT_JAPANESE)	||
                (script == SCRIPT_KOREAN) ||
                (script == SCRIPT_CHINESE)  ||
                (script == SCRIPT_CJK);
    }

    private static boolean isCjkBlock(Character.UnicodeBlock block) {
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS			||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A	||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B	||
                block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION			||
                block == Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT				||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY					||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS				||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS			||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT;
    }

    /**
     * This will determine if the given string is blank. Blank
     * is defined as consisting of whitespace only.
     */
    public static boolean isBlank(String text) {
        // True for null, for "", and for strings made only of characters up to U+0020, which trim
        // removes.
        return TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim());
    }

    private static boolean isJapaneseBlock(Character.UnicodeBlock block) {
        // HALFWIDTH_AND_FULLWIDTH_FORMS is included, so full-width Latin letters also classify as
        // Japanese.
        return block == Character.UnicodeBlock.KATAKANA					||
                block == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS	||
                block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS	||
                block == Character.UnicodeBlock.HIRAGANA;
    }

    private static boolean isKoreanBlock(Character.UnicodeBlock block) {
        return block == Character.UnicodeBlock.HANGUL_SYLLABLES			||
                block == Character.UnicodeBlock.HANGUL_JAMO					||
                block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO;
    }

    private static boolean isLatinBlock(Character.UnicodeBlock block) {
        return block == Character.UnicodeBlock.BASIC_LATIN					||
                block == Character.UnicodeBlock.LATIN_1_SUPPLEMENT			||
                block == Character.UnicodeBlock.LATIN_EXTENDED_A			||
                block == Character.UnicodeBlock.LATIN_EXTENDED_B			||
                block == Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL;
    }

    /**
     * This determines if two given numbers are the same.
     */
    public static boolean isSameNumber(String first, String second) {
        // Handle nulls
        if (TextUtils.isEmpty(first) || TextUtils.isEmpty(second)) {
            // Empty or null input never matches, even when both inputs are empty.
            return false;
        }

        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        PhoneNumberUtil.MatchType match = util.isNumberMatch(first, second);
        // EXACT, NSN and SHORT_NSN matches count as the same number; NO_MATCH and NOT_A_NUMBER
        // give false.
        if (match == PhoneNumberUtil.MatchType.EXACT_MATCH ||
                match == PhoneNumberUtil.MatchType.NSN_MATCH ||
                match == PhoneNumberUtil.MatchType.SHORT_NSN_MATCH) {
            return true;
        }

        return false;
    }

    /*
     * Extracts the local part of a SIP uri.
     */
    static public String getLocalPart(String uri) {
        if (uri == null) {
            return null;
        }

        // Splits at the last '@', so "a@b@host" gives "a@b". No '@', or an '@' only at index 0,
        // gives "" instead of null.
        int index = uri.lastIndexOf("@");
        if ((index > 0) == false) {
            return "";
        }

        return uri.substring(0, index);
    }

    /*
     * Extracts the domain part of a SIP uri.
     */
    static public String getDomainPart(String uri) {
        if (uri == null) {
            return null;
        }

        // With no '@' the index is -1, so the whole string, up to any path, is taken as the
        // domain.
        int index = uri.lastIndexOf("@");

        if ((index + 1) > uri.length()) {
            return "";
        }
        // Only the first '/' is checked. "u@host/p" and "host/p" both give "host", but in
        // "a/b@host/c" the slash comes before the '@', so the result is "host/c".
        int portionIndex = uri.indexOf("/");

        if ((portionIndex > 0) && (portionIndex > index)) {
            return uri.substring(index + 1, portionIndex);
        }

        return uri.substring(index + 1);
    }
}

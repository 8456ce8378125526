package com.cybetec.util.text;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Pair;

import com.cybetec.model.data.FontStyle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers: emptiness, direction marks, measuring, splitting into words and rows, hashes.
 */
public class StringUtils {

    /** Left-to-right and right-to-left marks. */
    private static final char LRM = '\u200E';
    private static final char RLM = '\u200F';

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * Trimmed text; null stays null.
     */
    public static String trimString(String text) {
        return text == null ? null : text.trim();
    }

    /**
     * True when the two lists share at least one item.
     */
    public static boolean intersect(List<String> list1, List<String> list2) {
        if (list1 == null || list2 == null) {
            return false;
        }
        for (String item : list1) {
            if (list2.contains(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of the text.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the first letter with a strong direction is a right-to-left one (Hebrew, Arabic).
     */
    public static boolean isRTL(CharSequence text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            byte dir = Character.getDirectionality(text.charAt(i));
            if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                return true;
            }
            if (dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                return false;
            }
        }
        return false;
    }

    /**
     * Text without the direction marks and embeddings (U+200E, U+200F, U+202A to U+202E).
     */
    public static CharSequence clearDirChar(CharSequence text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != LRM && c != RLM && (c < '\u202A' || c > '\u202E')) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Starts the text with the direction mark of the style's text reading, so punctuation at the
     * ends stays where the template put it; an automatic reading leaves the text as it is.
     */
    public static CharSequence applyTextReading(CharSequence text, FontStyle style) {
        if (text == null || style == null) {
            return text;
        }
        if (style.textReading == FontStyle.TEXT_READING_RTL) {
            return RLM + text.toString();
        } else if (style.textReading == FontStyle.TEXT_READING_LTR) {
            return LRM + text.toString();
        }
        return text;
    }

    private static StaticLayout createLayout(CharSequence text, int width, TextPaint paint, float spacing) {
        return new StaticLayout(text, paint, Math.max(width, 1), Layout.Alignment.ALIGN_NORMAL,
                spacing, 0, false);
    }

    /**
     * Height in pixels of the text wrapped at the width.
     */
    public static int getTextHeight(CharSequence text, int width, TextPaint paint, float spacing) {
        return createLayout(text, width, paint, spacing).getHeight();
    }

    /**
     * Width in pixels of the text on one line (its widest line when it holds line breaks).
     */
    public static int getTextWidth(CharSequence text, TextPaint paint) {
        return (int) Math.ceil(Layout.getDesiredWidth(text, paint));
    }

    /**
     * Splits the text into the lines that fit in width x height and the rest that does not.
     */
    public static Pair<CharSequence, CharSequence> getVisibleText(CharSequence text, int width, int height,
            TextPaint paint, float spacing) {
        StaticLayout layout = createLayout(text, width, paint, spacing);
        int lines = 0;
        while (lines < layout.getLineCount() && layout.getLineBottom(lines) <= height) {
            lines++;
        }
        int end = lines == 0 ? 0 : layout.getLineEnd(lines - 1);
        return new Pair<CharSequence, CharSequence>(text.subSequence(0, end),
                text.subSequence(end, text.length()));
    }

    /**
     * Words of the text (runs of letters and digits) with their offsets; "Sore throat!" gives
     * "Sore"@0 and "throat"@5.
     */
    public static Word[] splitEnglishString(String text) {
        List<Word> words = new ArrayList<Word>();
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            boolean letter = i < text.length() && Character.isLetterOrDigit(text.charAt(i));
            if (letter && start < 0) {
                start = i;
            } else if (!letter && start >= 0) {
                words.add(new Word(text.substring(start, i), start));
                start = -1;
            }
        }
        return words.toArray(new Word[words.size()]);
    }

    /**
     * Rows of a multi-line text (split at \n, a \r before it dropped); null for null or empty
     * text.
     */
    public static String[] splitRowsString(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        return text.split("\r?\n");
    }

    /**
     * Sound code of an English word, like Soundex without the length limit: the first letter,
     * then the digit of each consonant group, vowels dropped and repeated digits merged.
     * "robert" and "rupert" both give "r163".
     */
    public static String soundEx1(String word) {
        String s = word.toLowerCase();
        StringBuilder sb = new StringBuilder();
        char last = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            char code = soundCode(c);
            if (sb.length() == 0) {
                sb.append(c);
                last = code;
                continue;
            }
            if (code == '0') {
                // vowels separate equal codes; h and w do not
                if (c != 'h' && c != 'w') {
                    last = 0;
                }
            } else if (code != last) {
                sb.append(code);
                last = code;
            }
        }
        return sb.toString();
    }

    private static char soundCode(char c) {
        switch (c) {
            case 'b': case 'f': case 'p': case 'v':
                return '1';
            case 'c': case 'g': case 'j': case 'k': case 'q': case 's': case 'x': case 'z':
                return '2';
            case 'd': case 't':
                return '3';
            case 'l':
                return '4';
            case 'm': case 'n':
                return '5';
            case 'r':
                return '6';
            case 'a': case 'e': case 'i': case 'o': case 'u': case 'y': case 'h': case 'w':
                return '0';
            default:
                // digits and other scripts keep their own character
                return c;
        }
    }
}

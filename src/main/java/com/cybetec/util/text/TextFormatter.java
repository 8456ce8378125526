package com.cybetec.util.text;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BulletSpan;
import android.util.Pair;

/**
 * Fits a text to the box of its node.
 */
public class TextFormatter {

    public static final int JUSTIFY = 1;
    public static final int WRAP_TO_HEIGHT = 2;
    public static final int ELLIPSIS = 4;
    public static final int TRUNCATE = 8;

    private static final String ELLIPSIS_TEXT = "\u2026";

    /**
     * With WRAP_TO_HEIGHT or TRUNCATE only the lines that fit in the height are kept; ELLIPSIS also
     * ends a cut text with "…". Justifying is left to the view, so JUSTIFY changes no text.
     */
    public static CharSequence format(CharSequence text, TextPaint paint, int width, int height, int flags,
            float spacing) {
        if (text == null || width <= 0 || height <= 0
                || (flags & (WRAP_TO_HEIGHT | TRUNCATE | ELLIPSIS)) == 0) {
            return text;
        }
        Pair<CharSequence, CharSequence> parts = StringUtils.getVisibleText(text, width, height, paint, spacing);
        if (parts.second.toString().trim().length() == 0) {
            return text;
        }
        CharSequence visible = trimEnd(parts.first);
        if ((flags & ELLIPSIS) == 0) {
            return visible;
        }
        // drop letters until the ellipsis fits on the last line
        SpannableStringBuilder sb = new SpannableStringBuilder(visible).append(ELLIPSIS_TEXT);
        while (sb.length() > 1 && StringUtils.getTextHeight(sb, width, paint, spacing) > height) {
            sb.delete(sb.length() - 2, sb.length() - 1);
        }
        return sb;
    }

    private static CharSequence trimEnd(CharSequence text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(0, end);
    }

    /**
     * Sizes the list bullets of an html text to its font: the gap after a bullet becomes half the
     * text size.
     */
    public static void checkListSpans(CharSequence text, TextPaint paint, int width, float spacing) {
        if (!(text instanceof Spanned) || !(text instanceof android.text.Spannable)) {
            return;
        }
        android.text.Spannable spannable = (android.text.Spannable) text;
        int gap = Math.max(1, Math.round(paint.getTextSize() / 2));
        for (BulletSpan span : spannable.getSpans(0, spannable.length(), BulletSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            int spanFlags = spannable.getSpanFlags(span);
            spannable.removeSpan(span);
            spannable.setSpan(new BulletSpan(gap), start, end, spanFlags);
        }
    }
}

package com.cybetec.util.parser;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;

/**
 * Html texts of the template as styled text: line breaks of the source are kept, links become
 * LinkSpans, and the blank lines that closing paragraphs leave at the end are dropped.
 */
public class HtmlFixedParser {

    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(String html) {
        if (html == null) {
            return null;
        }
        // The source's own line breaks count as breaks, as the template editor writes them.
        String source = html.replace("\r\n", "\n").replace("\n", "<br>");
        Spanned spanned = Html.fromHtml(source);
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);

        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new LinkSpan(span.getURL(), text.subSequence(start, end).toString()), start, end, flags);
        }

        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        text.delete(end, text.length());
        return text;
    }
}

package com.cybetec.util.parser;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * A link inside a text: its target and the text it covers. It only draws the link; the text view
 * finds it under a touch and opens it.
 */
public class LinkSpan extends CharacterStyle {

    private final String mLink;
    private final String mText;

    public LinkSpan(String link, String text) {
        mLink = link;
        mText = text;
    }

    public String getLink() {
        return mLink;
    }

    public String getText() {
        return mText;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setUnderlineText(true);
    }
}

package com.cybetec.util.text;

/**
 * A word of a text and where it starts in that text.
 */
public class Word {
    public final String text;
    public final int start;

    public Word(String text, int start) {
        this.text = text;
        this.start = start;
    }

    @Override
    public String toString() {
        return text + "@" + start;
    }
}

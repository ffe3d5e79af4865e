/*
 * Holds one piece of split text, readable only through its getter.
 */
package com.quavador.synth;

/**
 * 文本段落, 包括文本内容
 *
 */
public final class TextSegment {
    private String text;

    public TextSegment(String text) {
        this.text = text;
    }

    public final String getText() {
        return text;
    }
}

package com.quavador.synth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** RefTextSplitter cuts after a delimiter's first character, or at 50 characters. */
@RunWith(RobolectricTestRunner.class)
public class RefTextSplitterTest {

    private static List<String> split(RefTextSplitter splitter, String text) {
        List<String> out = new ArrayList<>();
        for (TextSegment segment : splitter.splitText(text, "native")) {
            out.add(segment.getText());
        }
        return out;
    }

    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    public void cutsAfterDelimitersAndAtFiftyCharacters() {
        RefTextSplitter splitter = new RefTextSplitter();
        assertEquals(Arrays.asList("你好，", "世界"), split(splitter, "你好，世界"));
        // ASCII and Chinese delimiters, an ellipsis; nothing carries over from the last call.
        assertEquals(Arrays.asList("a!", "b?", "c；", "d…", "e"), split(splitter, "a!b?c；d…e"));
        // three dots cut after the first one; the two left are no delimiter
        assertEquals(Arrays.asList("a.", "..b"), split(splitter, "a...b"));
        String fifty = repeat('x', 50);
        // no delimiter: 50 characters at a time
        assertEquals(Arrays.asList(fifty, "yyy"), split(splitter, fifty + "yyy"));
        // a delimiter at index 50 still ends the segment: 51 characters
        assertEquals(Arrays.asList(fifty + "。", "z"), split(splitter, fifty + "。z"));
        // beyond index 50 the delimiter is not reached
        assertEquals(Arrays.asList(fifty, "x。", "z"), split(splitter, fifty + "x。z"));
    }
}

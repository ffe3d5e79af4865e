/*
 * Cuts input text into pieces of at most 50 characters and returns them in order as TextSegment
 * objects. Each piece ends just past a punctuation delimiter when one is found early enough. New
 * input is appended to a pending buffer that the loop drains completely. The buffers are instance
 * fields reused across calls, so one instance keeps mutable state between calls.
 */
package com.quavador.synth;

import android.text.TextUtils;

import com.quavador.common.AILog;

import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文本拆分器<br>
 * 注意：线程不安全<br>
 */
public final class RefTextSplitter {
    private Pattern sentenceDelimiterPattern;
    private int maxSegmentLength;
    private StringBuilder segmentBuilder;
    private StringBuilder pendingText;

    public RefTextSplitter() {
        // Delimiters are one CJK or ASCII punctuation mark, one or two ellipsis characters, or a
        // run of three to six dots; a lone period never splits.
        sentenceDelimiterPattern = Pattern.compile("([，。！？：；!?;]|([…]{1,2})|([\\.]{3,6}))");
        maxSegmentLength = 50;
        segmentBuilder = new StringBuilder();
        pendingText = new StringBuilder();
    }


    /**
     * Empty input yields an empty queue. For example, "你好，世界。" finds the comma at index 2 and cuts
     * "你好，" (3 characters), then finds the full stop at index 2 of "世界。" and cuts "世界。".
     */
    public final Queue<TextSegment> splitText(String text, String serverType) {
        if ("native".equals(serverType)) {
            maxSegmentLength = 50;
        } else if ("cloud".equals(serverType)) {
            maxSegmentLength = 50;
        }
        pendingText.append(text);
        Queue<TextSegment> queue = new LinkedList<>();
        int  offset = 0 , index = 0;
        String previousSentence = null, sentence;
        for (;; previousSentence = sentence) {
            segmentBuilder.delete(0, segmentBuilder.length());
            if (pendingText.length() > 0) {
                Matcher matcher = sentenceDelimiterPattern.matcher(pendingText);
                if (matcher.find()) {
                    index = pendingText.indexOf(matcher.group());
                    AILog.log("RefTextSplitter", "match.group = " + matcher.group() + " index = " + index);
                    String segment;
                    // A delimiter starting within the first 50 positions ends the piece one
                    // character after its start, so only the first character of a multi-character
                    // delimiter stays with it; a later delimiter forces a hard cut at 50
                    // characters.
                    if (index <= maxSegmentLength) {
                        segment = pendingText.substring(0, index + 1);
                    } else {
                        segment = pendingText.substring(0, maxSegmentLength);
                    }
                    segmentBuilder.append(segment);
                    pendingText.delete(0, segment.length());
                } else {
                    String segment;
                    // With no delimiter left, the remainder is emitted in chunks of up to 50
                    // characters.
                    if (pendingText.length() < maxSegmentLength) {
                        segment = pendingText.toString();
                    } else {
                        segment = pendingText.substring(0, maxSegmentLength);
                    }
                    pendingText.delete(0, segment.length());
                    segmentBuilder.append(segment);
                }
            }
            String segment = segmentBuilder.toString();
            if (TextUtils.isEmpty(segment)) {
                break;
            }
            sentence = segment;

            // Each piece is queued one iteration late, once the following piece has been cut; the
            // last piece is added after the loop ends.
            if (!TextUtils.isEmpty(previousSentence)) {
                offset = text.indexOf(sentence, offset + previousSentence.length());
                queue.add(new TextSegment(previousSentence));
            }
        }

        if (!TextUtils.isEmpty(previousSentence)) {
            offset = text.length();
            queue.add(new TextSegment(previousSentence));

        }
        return queue;
    }

}

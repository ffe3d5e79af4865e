package com.quavador.synth;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queue of segments a SpeechEngine plays, in order.
 */
public final class SpeechListener {
    private final LinkedBlockingQueue<TtsSegment> segments = new LinkedBlockingQueue<>();

    public final void clear() {
        segments.clear();
    }

    public final void add(TtsSegment segment) {
        segments.add(segment);
    }

    /**
     * Waits for the next segment.
     */
    final TtsSegment take() throws InterruptedException {
        return segments.take();
    }
}

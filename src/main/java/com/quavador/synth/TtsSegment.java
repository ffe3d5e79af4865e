package com.quavador.synth;

import java.io.File;

/**
 * A text segment and the WAV file holding its audio. A segment without a file ends the queue.
 */
public final class TtsSegment {
    private TextSegment textSegment;
    private File file;

    public TtsSegment(TextSegment textSegment, File file) {
        this.textSegment = textSegment;
        this.file = file;
    }

    public final File getFile() {
        return file;
    }
}

package com.quavador.common;

/**
 * Readies what a speech session runs on before it starts: the shared looper thread.
 */
public final class SpeechPreparer {

    private SpeechPreparer() {
    }

    public static void prepare() {
        CommonHandlerThread.getInstance();
    }
}

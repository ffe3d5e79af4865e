package com.quavador.synth;

import com.quavador.AIError;

/**
 * Events of a TtsSynthesizer, called on its worker thread.
 */
public interface TtsEventListener {
    void onInit(int status);

    void onReady();

    /**
     * Played and synthesized milliseconds so far, and whether the whole text is synthesized.
     */
    void onProgress(int currentTime, int totalTime, boolean isRefTextTTSFinished);

    void onCompletion();

    void onError(AIError error);
}

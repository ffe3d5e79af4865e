package com.quavador.audio;

import com.quavador.AIError;

/**
 * Callbacks of a synth.SpeechEngine player, called on its playing thread.
 */
public interface EngineConfig {
    void onPrepared();

    /**
     * @param duration milliseconds played
     */
    void onCompletion(long duration);

    /**
     * Played and total milliseconds of the current file; isInCache is true for audio read from a
     * file.
     */
    void onBufferProgress(int playedMs, int totalMs, boolean isInCache);

    /**
     * 72204 for a file that is not a WAV file.
     */
    void onError(AIError error);
}

/*
 * Declares the callbacks of a wakeup engine: init status, errors, a wakeup carrying an integer
 * value, its word and an isLast flag, speech start and end, volume, recorder release and raw audio
 * buffers.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * Callbacks of AILocalWakeupEngine.
 */
public interface AILocalWakeupListener {

    public void onInit(int status);

    public void onError(AIError error);

    public void onWakeup(String recordId, int wakeupValue, String wakeupWord, boolean isLast);

    public void onRmsChanged(float rmsdB);

    public void onReadyForSpeech();

    public void onBeginningOfSpeech();

    public void onEndOfSpeech();

    public void onRecorderReleased();

    public void onBufferReceived(byte[] buffer);
}

/*
 * Declares the callbacks of a DNN wakeup engine: init status, errors, a wakeup carrying its record
 * id, confidence and word, volume, speech readiness, recorder release and raw audio buffers.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * Callbacks of AILocalWakeupDnnEngine.
 */
public interface AILocalWakeupDnnListener {

    public void onInit(int status);

    public void onError(AIError error);

    public void onWakeup(String recordId, double confidence, String wakeupWord);

    public void onRmsChanged(float rmsdB);

    public void onReadyForSpeech();

    public void onRecorderReleased();

    public void onBufferReceived(byte[] buffer);
}

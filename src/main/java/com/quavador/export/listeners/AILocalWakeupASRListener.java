/*
 * Callback set for wakeup followed by recognition: the same recorder and speech events as
 * AIASRListener, with onResults replaced by onWakeup and onAsrResult.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * Callbacks of AILocalWakeupASREngine: a wakeup, then the recognition that follows it.
 */
public interface AILocalWakeupASRListener {

    public void onInit(int status);

    public void onError(AIError error);

    public void onWakeup(String recordId, int wakeupValue, String wakeupWord, boolean isLast);

    public void onAsrResult(AIResult result);

    public void onRmsChanged(float rmsdB);

    public void onReadyForSpeech();

    public void onBeginningOfSpeech();

    public void onEndOfSpeech();

    public void onRecorderReleased();

    public void onBufferReceived(byte[] buffer);
}

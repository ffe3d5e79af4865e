/*
 * Callbacks for a speech session: init status, errors, results, readiness, speech start and end,
 * input level, recorded buffers, and recorder release.
 */
package com.quavador.speech;

import com.quavador.AIError;
import com.quavador.AIResult;

public interface SpeechListener {

    public void onInit(int status);

    public void onError(AIError error);

    public void onResults(AIResult results);

    public void onReadyForSpeech();

    public void onBeginningOfSpeech();

    public void onRmsChanged(float rmsdB);

    public void onBufferReceived(byte[] buffer);

    public void onEndOfSpeech();

    public void onRecorderReleased();

}

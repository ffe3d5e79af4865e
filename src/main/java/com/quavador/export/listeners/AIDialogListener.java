/*
 * Callbacks for a dialog session: init status, errors, results, input level changes, readiness for
 * speech, speech start and end, and recorder release.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;

public interface AIDialogListener {

    public void onInit(int status);

    public void onError(AIError error);

    public void onResults(AIResult results);

    public void onRmsChanged(float rmsdB);

    public void onReadyForSpeech();

    public void onBeginningOfSpeech();

    public void onEndOfSpeech();

    public void onRecorderReleased();
}

/*
 * Callbacks a speech recognition session reports to: init status, errors, results, input level,
 * readiness, speech start and end, recorder release, and raw recorded audio buffers.
 */
package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;

public interface AIASRListener {

    public void onInit(int status);

    public void onError(AIError error);

    public void onResults(AIResult results);

    public void onRmsChanged(float rmsdB);

    public void onReadyForSpeech();

    public void onBeginningOfSpeech();

    public void onEndOfSpeech();

    public void onRecorderReleased();
    /**
     * @param buffer 识别过程中的录音数据
     */
    void onBufferReceived(byte[] buffer);
}

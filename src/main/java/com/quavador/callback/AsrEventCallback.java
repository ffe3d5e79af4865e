/*
 * Receives speech recognition engine events: initialization status, errors, speech start and end,
 * volume levels, raw recorded buffers and recognition results.
 */
package com.quavador.callback;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * 返回识别引擎的事件状态，可以在此回调中接收到识别结果，事件状态码等信息.
 *
 */
public interface AsrEventCallback {
    void onInit(int status);

    void onError(AIError error);

    void onReadyForSpeech();

    /** 录音机开始工作 */
    void onBeginningOfSpeech();

    /** 录音音量回调. */
    void onRmsChanged(float rmsdb);

    /** 录音回调. */
    void onBufferReceived(byte[] buffer);

    void onResults(AIResult results);

    void onEndOfSpeech();
}

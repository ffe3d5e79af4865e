package com.quavador.export.listeners;

import com.quavador.AIError;
import com.quavador.AIResult;

/**
 * ASR回调接口，用于接收识别结果和状态
 */
public interface AIASRListener {

    /**
     * 初始化结果
     *
     * @param status 初始化状态
     */
    void onInit(int status);

    /**
     * 引擎初始化、识别过程、关闭的错误信息回调.
     *
     * @param error 错误码、错误信息.
     */
    void onError(AIError error);

    /**
     * 本次语音识别的最终结果
     *
     * @param results 识别结果内容
     */
    void onResults(AIResult results);

    /**
     * 返回音频流音量
     *
     * @param rmsdB 音量
     */
    void onRmsChanged(float rmsdB);

    /**
     * 开始说话
     */
    void onBeginningOfSpeech();

    /**
     * 说话结束
     */
    void onEndOfSpeech();

    /**
     * @param buffer 识别过程中的录音数据
     */
    void onBufferReceived(byte[] buffer);

    /**
     * 录音已初始化并准备识别
     */
    void onReadyForSpeech();
}

package com.quavador.export.listeners;

import com.quavador.AIError;

/**
 * 在线合成状态回调接口
 */

public interface AITTSListener {
    /**
     * 初始化结果
     *
     * @param status 初始化状态
     */
    void onInit(int status);

    /**
     * Called with the player's audio session id as utteranceId; that id is "-1" when no
     * MediaPlayer exists.
     */
    void onError(String utteranceId, AIError error);

    /**
     * 准备开始播放合成的音频
     *
     * @param utteranceId
     */

    void onReady(String utteranceId);

    /**
     * 播放完成
     *
     * @param utteranceId
     */
    void onCompletion(String utteranceId);

    /**
     * 播放进度：当前播放位置和总时长（毫秒）以及播放标记位，播放器可根据此回调更新UI
     *
     * @param timeMs
     * @param durationMs
     * @param isRefTextTTSFinished
     */
    void onProgress(int timeMs, int durationMs, boolean isRefTextTTSFinished);
}

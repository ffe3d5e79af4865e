package com.quavador.vad;

import com.quavador.AIError;

/**
 * VAD 事件回调函数
 * 
 */
public interface VadListener {

	/**
	 * Receives the message's "volume" value narrowed to float.
	 */
	void onVolumeChanged(float rms);

	void onVadStart();

	void onVadEnd();

	/**
	 * 初始化结果回调
	 * 
	 * @param status
	 *            当前初始化返回码
	 */
	default void onInit(int status) {
	}

	/**
	 * 音频流数据回调
	 * 
	 * @param data
	 *            音频数据
	 */
	default void onAudio(byte[] data) {
	}

	/**
	 * 错误事件,当发生错误时回调
	 * 
	 * @param error
	 *            错误信息
	 */
	default void onError(AIError error) {
	}
}

package com.quavador.vad;

import com.quavador.AIError;

/**
 * onInit and onError are called from the VadThread message loop, the others from run(int, byte[],
 * int).
 */
public interface VadListener {

	/**
	 * 初始化结果回调
	 * 
	 * @param status
	 *            当前初始化返回码
	 */
	void onInit(int status);

	/**
	 * 语音事件开始,表明开始接受语音
	 */
	void onVoiceStart();

	/**
	 * 语音事件结束,表明停止语音输入
	 */
	void onVoiceEnd();

	/**
	 * 音量事件
	 * 
	 * @param volume
	 *            音量大小
	 */
	void onVolume(float volume);

	/**
	 * 音频流数据回调
	 * 
	 * @param data
	 *            音频数据
	 */
	void onAudio(byte[] data);

	/**
	 * 错误事件,当发生错误时回调
	 * 
	 * @param error
	 *            错误信息
	 */
	void onError(AIError error);
}

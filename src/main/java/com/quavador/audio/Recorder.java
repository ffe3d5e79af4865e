package com.quavador.audio;

import com.quavador.AISampleRate;

/**
 * Recorder 产生音频流的基础定义。
 */
public interface Recorder {

	/**
	 * 启动录音.
	 * @param callback 录音相关回调监听器。
     * @return 录音session ID，用于标识不同的录音请求。
	 */
	long start(RecordCallback callback);

	/**
	 * 关闭录音。
	 */
	void stop();

	/**
	 * 释放资源。
	 */
	void release();

	/**
	 * 获取录音的采样率。
	 * @return Recorder采样率。
	 * @see com.quavador.AISampleRate 采样率
	 */
	AISampleRate getSampleRate();

	/**
	 * 获取录音声道数。
	 * @return 声道数。
	 */
	int getChannelCount();

	/**
	 * 获取录音每个采样的字节数。
	 * @return 采样字节数。
	 */
	int getSampleSizeBytes();

	/**
	 * 录音是否已启动。
	 * @return true 录音已启动，false 录音未启动。
	 */
	boolean isRecording();
}

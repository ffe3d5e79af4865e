package com.quavador.audio;

import com.quavador.AIError;

/**
 * Recorder的回调接口.
 * Recorder负责音频数据的录制，录制到的数据可通过该接口获取。
 */
public interface RecordCallback {

	/**
	 * Recorder录音启动时的回调。
     * @param sessionId 启动录音的session Id。
	 */
	void onStart(long sessionId);

	/**
	 * Recorder录音结束时的回调。
     * @param sessionId 录音结束的session Id。
	 */
	void onEnd(long sessionId);

	/**
	 * Recorder录音完成的回调。
     */
	void onComplete();

	/**
	 * Recorder录音异常时的回调。
     * @param error 异常的具体信息。
	 */
	void onError(AIError error);

	/**
	 * Recorder录音数据获取时的回调。
     * @param sessionId 录音数据返回的session Id。
	 * @param data 录音数据流。
	 * @param size 录音数据的大小。
	 */
	void onData(long sessionId, final byte[] data, int size);
}

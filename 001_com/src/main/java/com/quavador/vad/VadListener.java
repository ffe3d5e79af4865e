package com.quavador.vad;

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

}

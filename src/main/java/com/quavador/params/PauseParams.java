/*
 * Pause parameters with pauseTime defaulting to 300, audio disabled and recordEnabled true; toJson
 * emits a fresh object holding only pauseTime.
 */
package com.quavador.params;

import com.quavador.AIEngineUtils;

import org.json.JSONObject;

/**
 * PauseParams
 *
 */
public final class PauseParams extends SpeechParams{
	
	private int pauseTime;
	private JSONObject json;
	private boolean recordEnabled;
	
	
	
	/**
	 * 构造函数
	 * 
	 */
	public PauseParams() {
		// 设置默认值
		pauseTime = 300;
		// 设置默认关闭录音格式.
		disableAudio();
		recordEnabled = true;
	}
	
	public final void setPauseTime(int pauseTime){
		this.pauseTime = pauseTime;
	}
	
	public final void setRecordEnabled(boolean recordEnabled){
		this.recordEnabled = recordEnabled;
	}
	
	public final boolean isRecordEnabled(){
		return recordEnabled;
	}

	@Override
	public final JSONObject toJson() {
		json =  new JSONObject();
		AIEngineUtils.putJsonValue(json, "pauseTime", pauseTime);
		return json;
	}
	
	@Override
	public final String toString() {
		return toJson().toString();
	}
}

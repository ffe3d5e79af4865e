/*
 * Holds the voice activity detection settings and turns them into a JSON object. prepare copies
 * the resource file through Util and records its full path, and toJson reads the fields at call
 * time. "res" is written only once prepare has run, "sampleRate" only when a rate is set,
 * "pauseTime" only when positive, and "strip" and "enable" are always written.
 */
package com.quavador.vad;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AISampleRate;
import com.quavador.JsonUtil;
import com.quavador.common.Util;

import java.io.File;

import org.json.JSONObject;

/**
 * 语音端点检测配置
 * 
 *
 */
public final class VadConfig {

	/**
	 * Default resource file name; prepare falls back to it when the name is empty.
	 */
	private String resName = "vad.bin";

	/**
	 * Stays empty until prepare runs, so toJson leaves out "res" before that.
	 */
	private String resPath = "";

	/**
	 * Written to JSON unchanged on every toJson call.
	 */
	private int enable = 1;

	/**
	 * Has no setter, so every JSON object carries strip 2.
	 */
	private int strip = 2;

	public final synchronized int prepare(Context context) {
		if (TextUtils.isEmpty(this.resName)) {
			this.resName = "vad.bin";
		}
		// The path is recorded whatever status the copy returns, so callers must check the
		// returned status themselves.
		int status = Util.copyResource(context, resName);
		resPath = Util.getResourceDir(context) + File.separator + resName;
		return status;
	}

	public VadConfig() {
		// Defaults to the stock resource name at 16 kHz.
		this("vad.bin", AISampleRate.SAMPLE_RATE_16K);
	}

	/**
	 * 构造器
	 * 
	 * @param resName
	 *            资源文件名
	 * @param sampleRate
	 *            采样率
	 */
	private VadConfig(String resName, AISampleRate sampleRate) {
		this.resName = resName;
		this.sampleRate = sampleRate;
	}

	public final void setResName(String vadResName) {
		this.resName = vadResName;
	}

	public final String getResName() {
		return this.resName;
	}

	public final void setSampleRate(AISampleRate sampleRate) {
		this.sampleRate = sampleRate;
	}

	private AISampleRate sampleRate;

	public final int getEnable() {
		return enable;
	}

	public final void setEnable(int enable) {
		this.enable = enable;
	}

	/**
	 * 0 by default, which leaves "pauseTime" out; for example, setPauseTime(0) or setPauseTime(-5)
	 * also writes no key.
	 */
	private int pauseTime;

	public final void setPauseTime(int pauseTime) {
		this.pauseTime = pauseTime;
	}

	public final JSONObject toJson() {
		JSONObject vad = new JSONObject();

		if (!TextUtils.isEmpty(resPath)) {
			JsonUtil.put(vad, "res", resPath);
		}

		if (sampleRate != null) {
			JsonUtil.put(vad, "sampleRate", sampleRate.getValue());
		}

		if (pauseTime > 0) {
			JsonUtil.put(vad, "pauseTime", pauseTime);
		}

		JsonUtil.put(vad, "strip", strip);

		JsonUtil.put(vad, "enable", enable);

		return vad;
	}

}

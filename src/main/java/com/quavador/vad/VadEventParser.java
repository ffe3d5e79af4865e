/*
 * Parses JSON VAD messages and forwards the volume and the speech start and end events to a
 * VadListener. The field lastStatus holds a small state machine: start fires only after idle, and
 * end only after idle or start. For statuses 1, 0, 1, 1, 2, 2, the first 1 is ignored (lastStatus
 * is -1), then come idle, start, an ignored 1, end and an ignored 2.
 */
package com.quavador.vad;

import android.text.TextUtils;

import com.quavador.common.AILog;

import org.json.JSONException;
import org.json.JSONObject;

public class VadEventParser {

	private VadListener listener;

	/**
	 * -1 until the first idle status arrives, so status 1 and status 2 both do nothing before
	 * then.
	 */
	private int lastStatus = -1;

	static private String TAG = VadEventParser.class.getSimpleName();
	
	public VadEventParser(VadListener listener){
		this.listener = listener;
	}
	
	
	/**
	 * <pre>
	 * {@code
	 * 	{volume:0.0, vad_status:1}
	 * 
	 * }
	 * @param vadMsg
	 * @return    是否是合法的vad消息
	 * </pre>
	 */
	public final boolean handleMessage(String vadMsg) {

		try {
			if (!TextUtils.isEmpty(vadMsg)) {
				// Malformed JSON is rethrown as a RuntimeException here, while isVadMessage
				// swallows it and returns false.
				JSONObject eventJo = new JSONObject(vadMsg);
				
				boolean matched = false;

				if (eventJo.has("volume")) {
					matched = true;
					listener.onVolumeChanged((float) eventJo.getDouble("volume"));

				}
				if (eventJo.has("vad_status")) {
					matched = true;
					int status = eventJo.getInt("vad_status");
					if (status == 0) {

						if (lastStatus != 0) {
							lastStatus = 0;
							AILog.d(TAG,"vad_idle: " + System.currentTimeMillis());
						}

					} else if (status == 1) {

						if (lastStatus == 0) {// vad_start前至少要有一个vad_idle状态。
							lastStatus = 1;

							listener.onVadStart();
							AILog.d(TAG,"vad_start: " + System.currentTimeMillis());
						}

					} else if (status == 2) {

						// End can follow idle directly, so an end can arrive with no matching
						// start.
						if (lastStatus == 1 || lastStatus == 0) {

							lastStatus = 2;
							AILog.d(TAG,"vad_end: " + System.currentTimeMillis());

							listener.onVadEnd();
						}
					}

				}

				// True whenever either key is present, even if the status is unknown or caused no
				// callback.
				return matched;
			}
			
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return false;
	}
	
	/**
	 * Checks only for the keys and leaves lastStatus and the listener alone.
	 */
	public static boolean isVadMessage(String msg){
		try {
			if (!TextUtils.isEmpty(msg)) {
				JSONObject eventJo = new JSONObject(msg);
				if (eventJo.has("volume")||eventJo.has("vad_status")) {
					
					return true;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}

}

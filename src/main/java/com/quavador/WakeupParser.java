package com.quavador;

import com.quavador.common.AIConstant;
import com.quavador.common.AILog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the wakeup core's JSON into NotifyCallback calls. A message's "result" object carries
 * either "vad_status" (1 speech start, 2 speech end, with "isLongSpeech" 1 when the end was forced
 * by the speech length) or a wakeup ("wakeupWord", "wakeupValue"); eof 1 marks the last result.
 */
public class WakeupParser {

	static final String TAG = WakeupParser.class.getSimpleName();

	public interface NotifyCallback {

		void onWakeupVadStart();

		void onWakeupVadEnd(int isLongSpeech);

		void onWakeupResult(AIResult result);
	}

	private NotifyCallback callback;

	public WakeupParser(NotifyCallback callback) {
		this.callback = callback;
	}

	/**
	 * Messages without a "result" object, and malformed JSON, give no call.
	 */
	public void parse(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			JSONObject result = jo.optJSONObject("result");
			if (result == null) {
				return;
			}
			if (result.has("vad_status")) {
				int status = result.getInt("vad_status");
				if (status == 1) {
					callback.onWakeupVadStart();
				} else if (status == 2) {
					callback.onWakeupVadEnd(result.optInt("isLongSpeech"));
				}
			} else if (result.has("wakeupWord")) {
				callback.onWakeupResult(toResult(jo, json));
			}
		} catch (JSONException e) {
			AILog.w(TAG, "bad wakeup message: " + json);
		}
	}

	static AIResult toResult(JSONObject jo, String json) {
		AIResult result = AIResult.bundleResults(AIConstant.AIENGINE_MESSAGE_TYPE_JSON,
				jo.optString("recordId"), json);
		result.setLast(jo.optInt("eof") == 1);
		return result;
	}
}

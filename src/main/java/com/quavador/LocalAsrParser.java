package com.quavador;

import com.quavador.common.AILog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the wakeup-then-recognition core's JSON into NotifyCallback calls. A "result" with "rec"
 * or "input" is a recognition result; "vad_status" 3 starts and 4 ends the speech after a wakeup
 * (5: ended by the speech length); anything else is read as the wakeup core's message.
 */
public class LocalAsrParser {

	public interface NotifyCallback extends WakeupParser.NotifyCallback {

		void onRecognitionVadStart();

		void onRecognitionVadEnd(int type);

		void onRecognitionResult(AIResult result);
	}

	private NotifyCallback callback;
	private WakeupParser wakeupParser;

	public LocalAsrParser(NotifyCallback callback) {
		this.callback = callback;
		wakeupParser = new WakeupParser(callback);
	}

	public void parse(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			JSONObject result = jo.optJSONObject("result");
			if (result == null) {
				return;
			}
			int status = result.optInt("vad_status");
			if (result.has("rec") || result.has("input")) {
				callback.onRecognitionResult(WakeupParser.toResult(jo, json));
			} else if (status == 3) {
				callback.onRecognitionVadStart();
			} else if (status >= 4) {
				callback.onRecognitionVadEnd(status);
			} else {
				wakeupParser.parse(json);
			}
		} catch (JSONException e) {
			AILog.w(WakeupParser.TAG, "bad recognition message: " + json);
		}
	}
}

/*
 * Runs a voice-activity engine on a worker thread driven by queued messages: init builds the
 * engine, start applies speech parameters, feed passes audio along, stop halts it, and release
 * frees it and ends the thread. The three-argument run receives callback data, turning JSON status
 * into VAD start/end events, error results into an error message back on the queue, and audio
 * bytes into volume and audio events. The stopped flag, set by stop and cleared by start, decides
 * whether queued audio is fed.
 */
package com.quavador.vad;

import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.BaseEngineThread;
import com.quavador.ErrorResponseChecker;
import com.quavador.common.AppLogger;
import com.quavador.common.Util;
import com.quavador.queue.Message2;
import com.quavador.params.SpeechParams;

import org.json.JSONObject;

public final class VadThread extends BaseEngineThread {

	private static final String TAG = "VadThread";

	private SpeechParams config;

	private VadListener listener;

	private AIEngine engine;
	private volatile boolean stopped = false;

	public VadThread(VadListener listener) {
		super(TAG);
		this.listener = listener;
	}

	@Override
	public final void stopKernel() {
		AppLogger.debug(TAG, "stopKernel");
		// 3: stop
		sendMessage(new Message2(3));
	}

	@Override
	public final void run() {
		boolean isReleased = false;
		int ret = 0;
		Message2 message;
		// The loop ends when takeMessage returns null or right after a release message.
		while ((message = takeMessage()) != null) {
			switch (message.what) {
			case 1: // init
				engine = new AIEngine();
				ret = initEngine(engineConfig, engine);
				listener.onInit(ret);
				break;
			case 2: // start
				config = (SpeechParams) message.obj;
				AppLogger.debug(TAG, config.toString());
				startEngine(config, engine);
				// Cleared only after startEngine, so audio queued after a stop is dropped until
				// the next start.
				stopped = false;
				break;
			case 3: // stop
				if (engine != null) {
					engine.stopVad();
				}
				stopped = true;
				break;
			case 9: // feed audio
				byte[] buffer = (byte[]) message.obj;
				if (engine != null && !stopped) {
					engine.feedVad(buffer);
				}
				break;
			case 7: // release
				isReleased = true;
				releaseEngine(engine);
				break;
			case 8: // error
				listener.onError((AIError) message.obj);
				break;
			default:
				break;
			}
			if (isReleased) {
				innerRelease();
				return;
			}
		}
	}

	@Override
	public final int run(int type, byte[] buffer, int bufLen) {
		// Copies the first bufLen bytes, so listeners get their own array.
		final byte[] newbuf = new byte[bufLen];
		System.arraycopy(buffer, 0, newbuf, 0, bufLen);
		// 0: JSON result
		if (type == 0) {
			AppLogger.debug(TAG, "callback:" + new String(newbuf).trim());
			String data = Util.newUTF8String(newbuf);
			// The error is re-queued as message 8 so onError runs on the loop thread; this path
			// returns 1.
			if (null != stateHandler && ErrorResponseChecker.isErrorResult(data)) {
				sendMessage(new Message2(8, new AIError(Util.newUTF8String(newbuf))));
				return 1;
			}
			// For example, {"status":1} fires onVadStart, 2 fires onVadEnd, and anything else
			// fires neither.
			int status = parseStatus(data);
			if (status == 1 && listener != null) {
				listener.onVadStart();
			} else if (status == 2 && listener != null) {
				listener.onVadEnd();
			}
		}
		// 1: binary audio
		if (type == 1) {
			double volume = Util.calcVolume(Util.toShortArray(newbuf));
			if (listener != null) {
				listener.onVolumeChanged((float) volume);
				listener.onAudio(newbuf);
			}
		}
		return 0;
	}

	/**
	 * Yields 0 for empty text, a missing key or unparsable JSON.
	 */
	private static int parseStatus(String json) {
		int status = 0;
		try {
			if (!TextUtils.isEmpty(json)) {
				JSONObject object;
				if ((object = new JSONObject(json)).has("status")) {
					status = object.getInt("status");
				}
			}
		} catch (Exception e) {
			AppLogger.error(TAG, e.getMessage());
			e.printStackTrace();
		}
		return status;
	}
}

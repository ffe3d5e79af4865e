/*
 * Runs one cloud recognition session at a time on a message loop. Start opens a websocket to a URL
 * built from the speech params, sends the params as JSON text, and starts a Speex encoder. Fed
 * audio goes to the encoder, and its callback sends the bytes over the socket and into an optional
 * log file. Server messages return through onResult and onError to the AsrListener. The loop ends
 * on release or when takeMessage returns null.
 */
package com.quavador.asr;

import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.QuavaDor;
import com.quavador.common.AppLogger;
import com.quavador.common.JSONResultParser;
import com.quavador.common.LogFileWriter;
import com.quavador.common.SpeexEncoder;
import com.quavador.queue.Message2;
import com.quavador.websocket.ResultCallback;
import com.quavador.websocket.WebSocketClient;
import com.quavador.params.SpeechParams;

/**
 * 云端识别线程：处理识别消息，将音频经Speex编码后通过websocket发送到服务器，
 * 并把服务器返回的结果交给回调接口。
 */

public final class AsrThread extends BaseCloudThread implements ResultCallback {
	public static String TAG = "AsrThread";

	private SpeexEncoder speexEncoder;
	private WebSocketClient webSocket;
	/** start 语音参数 */
	private SpeechParams speechParams;
	/** 回调接口 */
	private AsrListener listener;
	/** 是否已开始识别 */
	private volatile boolean started = false;

	private String recordId;

	public AsrThread(AsrListener listener) {
		super(TAG);
		// The returned context is not kept.
		QuavaDor.getContext();
		this.listener = listener;
	}

	@Override
	public final void run() {

		Message2 msg = null;

		boolean end = false;
		// 状态变更，以及循环线程
		while ((msg = takeMessage()) != null) {

			switch (msg.what) {
			case 1: // new
				webSocket = new WebSocketClient();
				speexEncoder = new SpeexEncoder();
				speexEncoder.setCallback(new SpeexCallbackImpl());
				// onInit reaches the processor's barrier, so this thread waits there until the
				// other engine threads have initialised.
				listener.onInit();
				break;

			case 3: // stop
				// The started check makes stop and cancel do nothing when no session is open.
				if (started) {
					if (speexEncoder != null) {
						speexEncoder.stop();
					}
					if (webSocket != null) {
						// On stop, a zero-length binary frame is sent and the socket stays open so
						// results can still arrive. Cancel closes the socket instead.
						webSocket.sendBytes(new byte[0]);
					}

					if (logWriter != null) {
						logWriter.close();
					}
					started = false;
				}
				break;
			case 4: // cancel
				if (started) {
					if (speexEncoder != null) {
						speexEncoder.stop();
					}
					if (logWriter != null) {
						logWriter.close();
					}
					if (webSocket != null) {
						webSocket.close();
					}
					started = false;
				}
				break;

			case 2: // start
				speechParams = (SpeechParams) msg.obj;

				AppLogger.debug(TAG, speechParams.toString());
				// For server S, environment E, token T and user U, the URL is
				// S/E?productId=T&deviceId=U&serviceType=websocket, plus a fixed accessToken
				// parameter.
				String url = speechParams.getServerUrl() + "/"
						+ speechParams.getEnvironment() + "?productId="
						+ speechParams.getToken() + "&deviceId="
						+ speechParams.getUserId()
						+ "&serviceType=websocket&accessToken=geComesHere";

				AppLogger.debug(TAG, "url "+url);
				recordId = AIEngine.get_recordid();

				String customParams;
				// The encoded audio is logged to <customParams>/<recordId>.ogg only when custom
				// params are non-empty.
				if (!TextUtils.isEmpty(customParams = speechParams
						.getCustomParams())) {
					logWriter.open(customParams + "/" + recordId + ".ogg");
				}

				// A second get_recordid call gives the session id, separate from the record id.
				String sessionId = AIEngine.get_recordid();
				speechParams.setRecordId(recordId);
				speechParams.setSessionId(sessionId);
				speechParams.setTopic("recorder.stream.start");
				// 链接服务器
				webSocket.connect(url, this);
				// 发送数据
				String param = speechParams.toJson().toString();
				AppLogger.debug(TAG, "TEXT : " + param);

				webSocket.sendText(param);

				// started must be true before the encoder starts, because speex_run drops output
				// while it is false.
				started = true;
				speexEncoder.start();
				break;

			case 9: // feed
				byte[] feedData = (byte[]) msg.obj;
				if (speexEncoder != null)
					speexEncoder.feed(feedData);

				break;

			case 8: // error
				// recordId is cleared before the error is forwarded, so results or errors after
				// this carry an empty record id.
				recordId = "";
				listener.onError((AIError) msg.obj);
				break;

			case 7: // release
				end = true;
				AppLogger.debug(TAG,"MSG_RELEASE");
				if (webSocket != null)
					webSocket.destroy();
				if (speexEncoder != null)
					speexEncoder.release();
				// The log file is still open when release comes without stop or cancel.
				logWriter.close();
				AppLogger.debug(TAG,"MSG_RELEASE END");
				break;
			}

			if (end) {
				// innerRelease runs only after the resources above are freed. It empties the
				// queue, so messages still waiting after release are discarded.
				innerRelease();
				break;
			}
		}

	}

	/**
	 * The writer is created with the thread and reused by every session. Each start that has
	 * custom params opens a new file in it.
	 */
	LogFileWriter logWriter = new LogFileWriter();

	final class SpeexCallbackImpl implements AIEngine.speex_callback {

		private AsrThread asrThread = AsrThread.this;

		@Override
		public int speex_run(byte[] data, int dataSize, byte[] encodeData,
				int encodeDataSize) {

			// Output is sent and logged only while a socket exists and a session is started.
			if (asrThread.webSocket != null && asrThread.started) {

				// The encoded frame goes out before the raw data, and each is skipped when its
				// size is 0.
				if (encodeDataSize != 0) {
					asrThread.webSocket.sendBytes(encodeData);
					asrThread.logWriter.write(encodeData);
				}

				if (dataSize != 0) {
					asrThread.webSocket.sendBytes(data);
					asrThread.logWriter.write(data);
				}
			} else {
				AppLogger.error(TAG, " ERROR ERROR ERROR ERROR ");
			}

			return 0;
		}
	}

	@Override
	public final void onResult(String json) {

		if (listener != null) {
			AppLogger.debug(TAG, "onMessage : " + json);
			AIResult result = AIResult.bundleResults(0, recordId, json);
			// 根据eof判断是否是最后一条结果
			result.setLast((new JSONResultParser(result.getResultObject().toString()).getEof() == 1));
			listener.onResult(result);
		}

	}

	@Override
	public final void onError(String errString) {
		AppLogger.debug(TAG, "onError : " + errString);
		// Every socket error becomes error 70911 with the current recordId. The server's error
		// string is only logged.
		AIError error = new AIError(70911, "网络错误", recordId);
		listener.onError(error);

	}

}

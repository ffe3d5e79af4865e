/*
 * Delivers listener events on the callback looper: each ListenerEvent code is mapped to the
 * matching SpeechListener method, with msg.obj cast to the type that method takes.
 */
package com.quavador.speech;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.speech.SpeechEngine.ListenerEvent;

final class ListenerHandler extends Handler {

	private SpeechEngine engine;

	ListenerHandler(SpeechEngine engine, Looper looper) {

		super(looper);
		this.engine = engine;
	}

	@Override
	public final void handleMessage(Message msg) {

		super.handleMessage(msg);

		ListenerEvent evt = ListenerEvent.fromCode(msg.what);

		switch (evt) {
			case MSG_INIT:
				// The status is boxed as an Integer by MSG_NEW's notifyListener call; any other
				// type would throw ClassCastException.
				engine.listener.onInit(((Integer) msg.obj).intValue());
				break;

			case MSG_BEGINNING_OF_SPEECH:
				engine.listener.onBeginningOfSpeech();
				break;

			case MSG_BUFFER_RECEIVED:
				engine.listener.onBufferReceived((byte[]) msg.obj);
				break;

			case MSG_END_OF_SPEECH:
				engine.listener.onEndOfSpeech();
				break;

			// The recorder-stopped event calls onRecorderReleased, and the recorder-released event
			// calls nothing.
			case MSG_RECORED_STOPPED:
				engine.listener.onRecorderReleased();
				break;

			case MSG_RECORED_RELEASED:
				break;

			case MSG_ERROR:
				engine.listener.onError((AIError) msg.obj);
				break;

			case MSG_READY_FOR_SPEECH:
				engine.listener.onReadyForSpeech();
				break;

			case MSG_RESULTS:
				engine.listener.onResults((AIResult) msg.obj);
				break;

			case MSG_RMS_CHANGED:
				engine.listener.onRmsChanged(((Float) msg.obj).floatValue());
				break;

			default:
				break;
		}
	}

}

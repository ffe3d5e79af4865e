package com.quavador.export.engines;

import android.text.TextUtils;

import com.quavador.AIEngineUtils;
import com.quavador.AIError;
import com.quavador.QuavaDor;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.tts.TtsParams;
import com.quavador.tts2.TtsPlayer;
import com.quavador.tts2.TtsRequestThread;

/**
 * Singleton; the static state is -1 before init, 0 when ready and 1 while a synthesis runs.
 */
public class AICloudTTSEngine {

	/**
	 * 引擎初始化状态
	 */
	private static int state = -1;
	/**
	 * 单例模式
	 */
	private static AICloudTTSEngine instance;
	/**
	 * 语音合成任务执行体
	 */
	private TtsRequestThread synthesizer;
	/**
	 * 语音合成参数
	 */
	private TtsParams ttsCore;
	/**
	 * 合成状态监听器
	 */
	private AITTSListener listener;
	/**
	 * 播放器
	 */
	private TtsPlayer player;

	/**
	 * 私有构造方法
	 */
	private AICloudTTSEngine() {
	}

	/**
	 * 获取单例实现
	 * 
	 * @return instance
	 */
	public synchronized static AICloudTTSEngine createInstance() {
		if (instance == null) {
			instance = new AICloudTTSEngine();
		}

		return instance;
	}

	public void init(AITTSListener listener) {
		player = new TtsPlayer();
		this.listener = listener;
		ttsCore = new TtsParams();
		// Set to ready even when the network check fails; only onInit and onError report that.
		state = 0;

		if (AIEngineUtils.isNetworkAvailable(QuavaDor.getContext())) {
			this.listener.onInit(0);
		} else {
			this.listener.onInit(-1);
			this.listener.onError("-1", new AIError(70911, "\u7f51\u7edc\u9519\u8bef"));
		}
	}

	public void speak(String extra) {
		if (TextUtils.isEmpty(extra)) {
			// Empty or null text is rejected before the parameters change.
			listener.onError("-1", new AIError(72203, "\u65e0\u6548\u7684\u5408\u6210\u6587\u672c"));
			return;
		}

		ttsCore.setExtra(extra);
		startSynthesis();
	}

	private synchronized void startSynthesis() {
		// Only one synthesis at a time; state goes back to 0 only through updateState.
		if (state == 0) {// 如果一个引擎已经初始化成功,并且没有正在合成的合成音，就可以合成了

			synthesizer = new TtsRequestThread(player, listener, ttsCore);
			synthesizer.start();
			state = 1;
		} else {
			listener.onError("-1", new AIError(70912,
					"\u5408\u6210\u5931\u8d25\uff0c\u5df2\u7ecf\u6709\u6b63\u5728\u64ad\u62a5\u7684\u5408\u6210\u97f3"));
		}
	}

	public void setSpeaker(String speaker) {
		// init must run first; ttsCore is null before it and after release.
		ttsCore.setSpeaker(speaker);
	}

	public void setVolume(String volume) {
		ttsCore.setVolume(volume);
	}

	public void setSpeed(String speed) {
		ttsCore.setSpeed(speed);
	}

	public static void updateState(int s) {
		state = s;
	}

	public void stop() {
		if (player != null) {
			player.stop();
		}
	}

	public void pause() {
		if (player != null) {
			player.pause();
		}
	}

	public void resume() {
		if (player != null) {
			player.resume();
		}
	}

	public void release() {
		listener = null;
		// The next createInstance builds a new engine; state is left unchanged.
		instance = null;
		player.release();
		ttsCore = null;
		synthesizer = null;
	}

	public void setAudioPath(String path) {
		ttsCore.setSavePath(path);
	}
}

/*
 * Public front of the speech engine. API calls and callbacks from the native engines, the recorder
 * and the VAD parser all become EngineEvent messages handled by EngineHandler on one looper, and
 * listener callbacks travel as ListenerEvent messages to ListenerHandler. Its package-private
 * fields hold the session state both handlers share: engines, configs, params, recorder, results
 * with their parsers, and the merge policy. init() must run first, since it builds the handlers
 * and queues MSG_NEW; start2(), feed(), stop(), cancel() and release() follow.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.IMergeRule;
import com.quavador.JsonUtil;
import com.quavador.audio.RecordCallback;
import com.quavador.audio.Recorder;
import com.quavador.common.AILog;
import com.quavador.common.AIConstant;
import com.quavador.common.JSONResultParser;
import com.quavador.common.MsgHandlerThread;
import com.quavador.common.Util;
import com.quavador.common.WavFileWriter;
import com.quavador.vad.VadEventParser;
import com.quavador.vad.VadListener;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

public class SpeechEngine implements AIEngine.aiengine_callback, RecordCallback,
		VadListener {

	// enum engine event defined by state machine
	public enum EngineEvent {

		/**
		 * Codes become Message.what. Flag 1 marks caller requests that survive purges; -1 marks
		 * events removed when a session ends.
		 */
		MSG_NEW(0x01, 1), MSG_START(0x02, 1), MSG_CANCEL(0x03, 1), MSG_STOP(
				0x04, 1), MSG_RELEASE(0x05, 1), MSG_RECORDER_STOPPED(0x06, -1), MSG_RECORDER_RELEASED(
				0x07, -1),

		MSG_VAD_START(0x09, -1), MSG_VAD_END(0x0a, -1), MSG_VOLUME_CHANGED(
				0x0b, -1), MSG_ERROR(0x0c, -1), MSG_LOCAL_RESULT(0x0d, -1), MSG_RECORD_START(
				0x0e, -1), MSG_RECORD_RECEIVE_DATA(0x0f, -1),

		MSG_CLOUD_FAILED(0x10, -1), MSG_CLOUD_RESULT(0x11, -1), MSG_MERGE_RESULT(
				0x12, -1), MSG_SET_NETWORK(0x16, -1), MSG_SET_CLOUD_ENABLE(
				0x17, -1);

		private int code;
		// 1代表需要回调的任务，保证不能随意cancel；-1表示可以取消的任务
		private int flag;

		private EngineEvent(int code, int flag) {
			this.code = code;
			this.flag = flag;
		}

		public int getCode() {
			return code;
		}

		public int getFlag() {
			return flag;
		}

		/**
		 * A linear search over the constants that returns null for an unknown code.
		 */
		public static EngineEvent fromCode(int code) {
			for (EngineEvent e : EngineEvent.values()) {
				if (code == e.code)
					return e;
			}
			return null;
		}
	}

	// engine state defined by state machine
	public enum EngineState {
		STATE_IDLE, STATE_NEWED, STATE_RUNNING, STATE_STOPPED, STATE_ERROR
	}

	// callback event type for listener
	public enum ListenerEvent {
		/**
		 * These codes travel only to mainHandler, so their overlap with EngineEvent codes causes
		 * no clash.
		 */
		MSG_INIT(0x01), MSG_BEGINNING_OF_SPEECH(0x02), MSG_END_OF_SPEECH(0x03), MSG_BUFFER_RECEIVED(
				0x04), MSG_RECORED_RELEASED(0x05), MSG_ERROR(0x06), MSG_READY_FOR_SPEECH(
				0x7), MSG_RESULTS(0x8), MSG_RMS_CHANGED(0x9), MSG_RECORED_STOPPED(
				0xa);

		private int code;

		private ListenerEvent(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static ListenerEvent fromCode(int code) {
			for (ListenerEvent e : ListenerEvent.values()) {
				if (code == e.code)
					return e;
			}
			return null;
		}
	}

	static final String TAG = SpeechEngine.class.getSimpleName();

	AIEngine cloudEngine = null;
	AIEngineConfig cloudConfig = null;
	SpeechConfig cloudParams = null;

	AIEngine localEngine = null;
	AIEngineConfig localConfig = null;
	SpeechConfig localParams = null;

	Recorder recorder = null;

	/**
	 * The id returned by recorder.start. It stays 0 until a recorder starts, and 0 is the id
	 * feed() uses.
	 */
	long sessionId;

	private VadEventParser vadParser = null;
	private JsonUtil errorChecker = null;

	SpeechListener listener = null;
	Context context = null;
	Handler engineHandler = null;
	Looper looper;

	/**
	 * 所有 事件回调 切回 UI 线程的 hanlder
	 */
	private Handler mainHandler = null;

	IMergeRule mergeRule = null;

	boolean cloudEnabled = true;
	boolean cloudFailed = false;

	boolean localPrefer = false;
	boolean cloudPrefer = false;

	AIResult cloudResult = null;
	AIResult localResult = null;

	JSONResultParser cloudParser = null;
	JSONResultParser localParser = null;

	/**
	 * Both thresholds are compared with the local confidence in MSG_LOCAL_RESULT and
	 * MSG_MERGE_RESULT.
	 */
	float localThreshold = AIConstant.ASR_ATH;
	float cloudThreshold = AIConstant.ASR_LTH;

	/**
	 * How long to wait for a final cloud result after stopping, in milliseconds.
	 */
	long cloudTimeoutMs = 1000;

	/**
	 * Maps engine handle to the record id of its current start(). Check-then-act steps also lock
	 * on the map itself.
	 */
	Map<Long, String> recordIdMap = Collections.synchronizedMap(new HashMap<Long, String>());

	EngineState state = EngineState.STATE_IDLE;

	WavFileWriter wavWriter;

	// 本地可处理的域名列表
	private String[] localDomains = {};
	// 云端优先时，云端返回的domain若在该列表里，则继续等待本地结果
	String[] cloudDomains = {};
	/**
	 * Cloud domain → local domain. It is written by putDomainMapping on the caller's thread and
	 * read on the engine looper.
	 */
	Map<String, String> domainMap = new HashMap<String, String>();

	/**
	 * 未检测到语音的超时任务
	 */
	NoSpeechTask noSpeechTask = null;

	/**
	 * Runs on the timer thread, so it only posts an error into the engine queue.
	 */
	final class NoSpeechTask extends TimerTask {

		private SpeechEngine engine;

		NoSpeechTask() {
			engine = SpeechEngine.this;
		}

		@Override
		public final void run() {
			engine.sendEvent(EngineEvent.MSG_ERROR, new AIError(
					70904, "没有检测到语音"));
			AILog.warn(TAG, "no speech timeout!");
		}
	}

	CloudTimeoutTask cloudTimeoutTask = null;

	/**
	 * Posts MSG_CLOUD_FAILED(true), which cancels the cloud engine and merges any local result.
	 */
	final class CloudTimeoutTask extends TimerTask {

		private SpeechEngine engine;

		CloudTimeoutTask() {
			engine = SpeechEngine.this;
		}

		@Override
		public final void run() {
			engine.sendEvent(EngineEvent.MSG_CLOUD_FAILED, true);
			AILog.warn(TAG, "wait cloud result timeout!");
		}
	}

	public SpeechEngine() {
	}

	/**
	 * Native callback, called on the engine's own thread. It drops callbacks whose record id is no
	 * longer registered, filters VAD and error messages, marks the result final, and posts it as a
	 * local or cloud result by matching the record id. Returns 0 when posted and -1 when
	 * discarded.
	 */
	@Override
	public int run(byte[] recordId, int type, byte[] message, int size) {

		// trim() strips padding characters up to U+0020, including NUL, from the byte-decoded id.
		final String id = new String(recordId).trim();
		byte[] buf = new byte[size];
		System.arraycopy(message, 0, buf, 0, size);

		synchronized (recordIdMap) {
			if (!recordIdMap.containsValue(id)) {
				AILog.warn(TAG,
						"recordid not found in recordId-queryType map, unknown type!");

				if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
					String log = Util.newUTF8String(buf);
					AILog.warn(TAG, "discard callback result :" + log + "!");
				}
				return -1;
			}
		}

		// message type is json
		if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {

			// 回调 VAD 检查
			if (localParams.isCloud()) {

				// For cloud params, VAD messages from the cloud engine are dropped. Everything
				// else passes through vadParser, which returns true for messages that must go no
				// further.
				if (TextUtils.equals(id,
						recordIdMap.get(cloudEngine.getHandle()))
						&& VadEventParser.isVadMessage(new String(buf))) {
					return -1;
				}

				// 结果过滤
				if (vadParser.handleMessage(new String(buf))) {
					return -1;
				}

			}

			// 回调失败检查
			if (JsonUtil.isError(new String(buf))) {
				sendEvent(EngineEvent.MSG_ERROR,
						new AIError(Util.newUTF8String(buf), id));
				return -1;
			}
		}

		AIResult result = AIResult.bundleResults(type, id, buf);
		if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
			AILog.debug(TAG, "callback:" + new String(buf).trim());
			JSONResultParser parser = new JSONResultParser(result
					.getResultObject().toString());
			// A JSON result is final when its eof field is 1. A binary result is final when its
			// chunk is empty.
			result.setLast(parser.getEof() == 1);
		} else if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
			result.setLast(size == 0);
		} else {
			return -1;
		}

		// 处理本地和云端结果
		if (TextUtils.equals(id, recordIdMap.get(localEngine.getHandle()))) {
			sendEvent(EngineEvent.MSG_LOCAL_RESULT, result);
		} else if (cloudEngine != null
				&& TextUtils.equals(id, recordIdMap.get(cloudEngine.getHandle()))) {
			sendEvent(EngineEvent.MSG_CLOUD_RESULT, result);
		}

		AILog.info(TAG, result.getResultObject().toString());
		return 0;
	}

	/**
	 * 初始化
	 */
	public final void init(SpeechListener listener, AIEngineConfig local,
			AIEngineConfig cloud) {

		this.listener = listener;
		this.localConfig = local;
		this.cloudConfig = cloud;
		// local must be non-null; its context is used for resource copying and for the main
		// looper.
		this.context = local.getContext();
		if (context == null) {
			AILog.error("QuavaDor Error",
					"context equaling null is not allowed !!!!");
		}

		vadParser = new VadEventParser(this);

		errorChecker = new JsonUtil();

		if (localConfig.isDebug()) {
			// 采用新创建的子线程 handler 来处理 其他线程 传递过来的 message
			HandlerThread handlerThread = new HandlerThread(
					localConfig.getUserData() + " msg handle th");
			handlerThread.start();
			looper = handlerThread.getLooper();
		} else {
			// 采用 常驻子线程的 MsgHandlerThread 来处理 其他线程 传递过来的 message
			looper = MsgHandlerThread.getInstance().getLooper();
		}

		engineHandler = new EngineHandler(this, looper);

		HandlerThread listenerThread = null;
		// Listener callbacks run on the UI thread, or on a HandlerThread under unit tests.
		Looper callbackLooper = this.context.getMainLooper();

		// 为了兼容android 测试，在里面加了handlerThread
		if (Util.isUnitTesting()) {
			listenerThread = new HandlerThread("handlerThread-SpeechEngine");
			listenerThread.start();
			callbackLooper = listenerThread.getLooper();
		}

		mainHandler = new ListenerHandler(this, callbackLooper);

		// Creation happens asynchronously; the outcome comes back through onInit.
		sendEvent(EngineEvent.MSG_NEW, null);

	}

	public final void setListener(final SpeechListener listener) {
		this.listener = listener;
	}

	/**
	 * 开始任务
	 */
	public final void start2(SpeechConfig local, SpeechConfig cloud) {

		// The params are read when MSG_START is handled, so replacing them before then changes
		// what that session uses.
		this.localParams = local;
		this.cloudParams = cloud;

		sendEvent(EngineEvent.MSG_START, null);
	}

	/**
	 * 填充音频数据
	 */
	public final void feed(byte[] data) {

		if (engineHandler != null) {

			Object[] temp = new Object[2];
			// Session id 0 matches sessionId only while no recorder has set it.
			temp[0] = 0L;
			temp[1] = data;
			sendEvent(EngineEvent.MSG_RECORD_RECEIVE_DATA, temp);
		} else {
			AILog.error(TAG, "must init engine before call feed!");
		}

	}

	public final void stop() {
		sendEvent(EngineEvent.MSG_STOP, null);
	}

	public final void cancel() {
		sendEvent(EngineEvent.MSG_CANCEL, null);
	}

	public final void release() {
		sendEvent(EngineEvent.MSG_RELEASE, null);
	}

	public final String getParam(int type) {
		// Runs on the caller's thread, directly against localEngine.
		return localEngine.getOption(type);
	}

	/**
	 * 设置网络相关参数
	 */
	public final void setNetworkConfig(String params) {
		if (engineHandler != null) {
			sendEvent(EngineEvent.MSG_SET_NETWORK, params);
		} else {
			AILog.error(TAG, "must init engine before call opt!");
		}
	}

	/**
	 * 设置远程识别服务是否可用
	 */
	public final void setCloudEnable(boolean enable) {
		if (engineHandler != null) {
			sendEvent(EngineEvent.MSG_SET_CLOUD_ENABLE, enable);

		} else {
			AILog.error(TAG, "must init engine before call set cloud enable!");
		}
	}

	// -- private methods --//
	void sendEvent(EngineEvent event, Object obj) {

		// if the work thread is quit for debug mode

		if (looper != null) {
			// looper is null before init and after a debug-mode release, and events are then
			// dropped without notice.
			Message.obtain(engineHandler, event.getCode(), obj).sendToTarget();

		}
	}

	void notifyListener(ListenerEvent evt, Object obj) {
		Message.obtain(mainHandler, evt.getCode(), obj).sendToTarget();
	}

	@Override
	public final void onStart(final long sessionId) {
		sendEvent(EngineEvent.MSG_RECORD_START, sessionId);
	}

	@Override
	public final void onData(final long sessionId, final byte[] data,
			final int size) {
		// The copy gives the queued message its own array, independent of later writes to data.
		final byte[] audio = new byte[size];
		System.arraycopy(data, 0, audio, 0, size);
		final Object[] temp = new Object[2];
		temp[0] = sessionId;
		temp[1] = audio;

		sendEvent(EngineEvent.MSG_RECORD_RECEIVE_DATA, temp);
	}

	@Override
	public final void onEnd(final long sessionId) {
		sendEvent(EngineEvent.MSG_RECORDER_STOPPED, sessionId);
		// The listener hears about it through onRecorderReleased.
		notifyListener(ListenerEvent.MSG_RECORED_STOPPED, null);
	}

	@Override
	public final void onComplete() {
		// Wakes every thread waiting on engineHandler's monitor before the release events are
		// posted.
		synchronized (engineHandler) {
			engineHandler.notifyAll();
		}
		sendEvent(EngineEvent.MSG_RECORDER_RELEASED, null);
		notifyListener(ListenerEvent.MSG_RECORED_RELEASED, null);
	}

	@Override
	public final void onError(final AIError error) {
		sendEvent(EngineEvent.MSG_ERROR, error);
	}

	@Override
	public final void onVadStart() {
		sendEvent(EngineEvent.MSG_VAD_START, null);
	}

	@Override
	public final void onVadEnd() {
		sendEvent(EngineEvent.MSG_VAD_END, null);
	}

	@Override
	public final void onVolumeChanged(final float rmsdb) {
		sendEvent(EngineEvent.MSG_VOLUME_CHANGED, rmsdb);
	}

	boolean checkProvision(AIEngineConfig config) {

		// Builds a comma-separated path list: <resourceDir>/.serialNum, followed by
		// <externalStorage>/.serialNum when external storage is mounted.
		String rDir = Util.getResourceDir(context) + File.separator
				+ ".serialNum";

		if (Environment.getExternalStorageState().equals("mounted")) {

			try {
				rDir += ","
						+ Environment.getExternalStorageDirectory()
								.getCanonicalPath() + File.separator
						+ ".serialNum";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		config.setSerialNumber(rDir);

		// A failed preparation is reported as MSG_ERROR and as false.
		if (config.getProvisionFile().prepare(context) == -1) {
			sendEvent(
					EngineEvent.MSG_ERROR,
					new AIError(70913,
							"证书文件准备失败，请检查provision.file文件是否存放在assets目录下"));
			return false;
		}

		return true;
	}

	/* ~ 停止后等待云端结果的最长时间 单位 毫秒 */
	public final void setCloudTimeout(long ms) {
		cloudTimeoutMs = ms;
	}

	/* ~ 本地domain可处理且本地置信度大于等于该阈值时，返回本地识别结果 */
	public final void setLocalThreshold(float th) {
		localThreshold = th;
	}

	/* ~ 云端domain映射到本地domain时，本地domain可处理且本地置信度大于等于该阈值，返回本地识别结果，否则返回云端识别结果 */
	public final void setCloudThreshold(float th) {
		cloudThreshold = th;
	}

	/* ~ 设置云端和本地结果合并策略 */
	public final void setMergeRule(IMergeRule rule) {
		mergeRule = rule;
	}

	/* ~ 本地优先策略，本地结果满足阈值和domain时不再等待云端结果 */
	public final void setLocalPrefer(boolean isLocalPrefer) {
		localPrefer = isLocalPrefer;
	}

	/* ~ 云端优先策略 */
	public final void setCloudPrefer(boolean isCloudPrefer) {
		cloudPrefer = isCloudPrefer;
	}

	/**
	 * 是否满足本地可处理的domain某一个
	 */
	final boolean matchesLocalDomain() {

		// An empty localDomains list yields false, so local-preference rules never pass.
		boolean result = false;
		for (String domain : localDomains) {

			if (TextUtils.equals(getLocalDomain(), domain)) {
				result = true;
			}
		}

		return result;
	}

	/* ~ 设置本地可处理的domain列表 */
	public final void setLocalDomains(String[] localDomains) {
		this.localDomains = localDomains;

	}

	/* ~ 设置云端可处理的domain列表 */
	public final void setCloudDomains(String[] cloudDomains) {
		this.cloudDomains = cloudDomains;

	}

	/* ~ 设置云端domain到本地domain的映射 */
	public final void putDomainMapping(String cloudDomain, String localDomain) {
		domainMap.put(cloudDomain, localDomain);
	}

	final String getLocalDomain() {
		String result = null;
		if (localParser != null && localParser.getSem() != null) {
			// optString returns "" when the key is absent, so null only means no local result or
			// no semantics.
			result = localParser.getSem().optString("domain");
		}
		AILog.debug(TAG, "Local domain=" + result);
		return result;
	}

	final String getCloudDomain() {
		String result = null;
		// The cloud domain is read from semantics.request.domain.
		if (cloudParser != null && cloudParser.getSemantics() != null) {
			JSONObject temp = cloudParser.getSemantics();
			temp = temp.optJSONObject("request");
			if (temp != null) {
				result = temp.optString("domain");
			}
		}
		AILog.debug(TAG, "Cloud domain=" + result);

		return result;
	}

	final float getLocalConfidence() {
		if (localParser != null) {
			return (float) localParser.getConf();
		}

		// With no local result the confidence is 0, which fails any positive threshold.
		return 0;
	}
}

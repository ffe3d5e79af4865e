/*
 * Runs the speech session state machine on the engine looper. Each Message code maps to an
 * EngineEvent, and most cases check engine.state first, logging and ignoring events that arrive in
 * the wrong state. A session goes IDLE → NEWED (engines created) → RUNNING (engines started and
 * fed audio) → STOPPED (engines told to finish), then back to NEWED when a result is merged, a
 * non-network error resets it or it is cancelled; RELEASE returns it to IDLE. Local and cloud
 * results are kept in fields on the shared SpeechEngine, and MSG_MERGE_RESULT picks one of them.
 */
package com.quavador.speech;

import static com.quavador.speech.SpeechEngine.TAG;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.audio.AudioRecorder;
import com.quavador.audio.SimulatedRecorder;
import com.quavador.common.AILog;
import com.quavador.common.AITimer;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Util;
import com.quavador.common.WavFileWriter;
import com.quavador.speech.SpeechEngine.EngineEvent;
import com.quavador.speech.SpeechEngine.EngineState;
import com.quavador.speech.SpeechEngine.ListenerEvent;

import java.io.File;

/**
 * Runs on the engine looper and is the only writer of engine.state and of the result fields.
 */
final class EngineHandler extends Handler {

	private SpeechEngine engine;

	/**
	 * The looper passed in decides which thread runs every event: SpeechEngine passes either a
	 * HandlerThread of its own (debug config) or the shared MsgHandlerThread looper.
	 */
	EngineHandler(SpeechEngine engine, Looper looper) {

		super(looper);
		this.engine = engine;
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public final void handleMessage(Message msg) {

		super.handleMessage(msg);

		// Every code sent through sendEvent comes from an EngineEvent, so fromCode finds a match;
		// for any other code it returns null.
		EngineEvent evt = EngineEvent.fromCode(msg.what);

		// Audio-chunk and volume events come once per recorded buffer, so they are kept out of the
		// trace logging.
		if (evt != EngineEvent.MSG_RECORD_RECEIVE_DATA
				&& evt != EngineEvent.MSG_VOLUME_CHANGED) {
			AILog.debug(TAG, "***Event: " + evt.name());
			AILog.debug(TAG, "Current:" + engine.state.name());
		}

		switch (evt) {

		case MSG_NEW:
			if (engine.state == EngineState.STATE_IDLE) {

				// 云端主要识别
				if (engine.cloudEnabled) {
					// cloudEngine stays null while cloud is disabled, and the loop below skips
					// that pair after checkProvision.
					engine.cloudEngine = new AIEngine();
				}

				// 本地语义识别
				engine.localEngine = new AIEngine();

				// Stays 0 when every pair that is present initializes; -1 ends the loop and leaves
				// the state at IDLE.
				int status = 0;
				// 读取engine配置，并且异步创建引擎

				AIEngineConfig[] configs = { engine.cloudConfig,
						engine.localConfig };
				// Index 0 is cloud and index 1 is local, so the cloud engine is initialized first.
				AIEngine[] engines = { engine.cloudEngine, engine.localEngine };

				// 检测配置与引擎数
				if ((configs.length == engines.length) && (configs.length > 0)) {

					outer: for (int i = 0; i < configs.length; i++) {
						AIEngineConfig config = configs[i];
						AIEngine aiEngine = engines[i];

						// checkProvision sets the serial-number search paths on the config and
						// posts MSG_ERROR itself if the provision file is missing. Its return
						// value is not checked, so initialization goes on.
						this.engine.checkProvision(config);

						if (config == null || aiEngine == null) {
							continue;
						}

						// copy local resource from assets
						String[] resources = config.getExtraResources();
						if (resources != null && resources.length > 0) {
							for (String rs : resources) {
								Util.copyResource(this.engine.context, rs);
							}
						}
						Util.copyResource(this.engine.context,
								config.getResourceName());
						config.setResourcePath(Util
								.getResourceDir(this.engine.context)
								+ File.separator + config.getResourceName());

						// 检测并拷贝VAD资源文件
						if (config.isVadEnabled()
								&& config.getVadResource().prepare(
										this.engine.context) == -1) {
							// While the state is still IDLE, this error is only logged by
							// MSG_ERROR. The listener learns of the failure through onInit(-1).
							Message
									.obtain(
											this.engine.engineHandler,
											EngineEvent.MSG_ERROR.getCode(),
											new AIError(
													70912,
													"VAD资源准备失败，请检查是否存放在assets目录下"))
									.sendToTarget();
							status = -1;
							break outer;
						}

						String configJsonStr = null == config ? null : config
								.toString();
						AILog.info(TAG, "config" + configJsonStr);
						// The config is passed as its JSON text. A return of 0 is read as failure.
						long ret = aiEngine.init(configJsonStr,
								this.engine.context);
						AILog.debug(TAG, "AIEngine create return " + ret + ".");

						// A non-zero handle means success. The first engine that fails ends the
						// loop, so a failed cloud engine is not hidden by the local one.
						status = (ret != 0 ? 0 : -1);
						if (status != 0) {
							break outer;
						}

					}
				}

				// On failure the state stays IDLE, so a repeated MSG_NEW can try again. Either way
				// the listener gets onInit with 0 or -1.
				if (status == 0) {
					engine.state = EngineState.STATE_NEWED;
				}
				engine
						.notifyListener(ListenerEvent.MSG_INIT, status);

			} else {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
			}
			break;

		case MSG_START:
			if (engine.state == EngineState.STATE_NEWED) {

				// The state is set before the engines start, so errors they post right away are
				// handled as RUNNING errors.
				engine.state = EngineState.STATE_RUNNING;
				engine.cloudFailed = false;
				// A cancelled or failed session may leave a result behind; in feed mode no
				// MSG_RECORD_START clears it, so it would merge into this session.
				engine.localResult = null;
				engine.localParser = null;
				engine.cloudResult = null;
				engine.cloudParser = null;

				// When isRecording() is true, both engines start here and audio arrives through
				// feed(). Otherwise a recorder is created and the engines start later, on its
				// MSG_RECORD_START.
				if (engine.localParams.isRecording()) {

					{ // 本地语义在前

						SpeechConfig params = engine.localParams;
						AIEngine aiEngine = this.engine.localEngine;

						if (params != null && aiEngine != null) {

							// A session id of "native" skips the network-quality step below.
							boolean isLocal = params.getSessionId().equals(
									"native");

							// An empty app key is replaced by Util.getDid's value inside the
							// params object itself, so later sessions reuse it.
							if (params.getAppKey().equals("")) {
								params.setAppKey(Util
										.getDid(this.engine.context));
							}

							if (!isLocal && params.isCloud()) {
								// For a cloud session, the value from Util.getNetworkQuality is
								// stored through setSampleBits before the params are serialized.
								params.setSampleBits(Util
										.getNetworkQuality(this.engine.context));
							}

							String paramsJsonStr = params.toString();

							AILog.debug(TAG, "SpeechParams:\t" + paramsJsonStr);

							// The lock is held across start() and put(). run() checks the map
							// under the same lock, so a callback cannot be dropped because its
							// record id has not been registered yet.
							synchronized (this.engine.recordIdMap) {
								String recordId = aiEngine.start(
										paramsJsonStr, this.engine);
								// The MSG_ERROR is queued behind this message and is handled in
								// RUNNING state.
								if (recordId == null) {
									this.engine.sendEvent(
											EngineEvent.MSG_ERROR,
											new AIError(
													70902,
													"无法启动引擎!"));
								} else {
									// The map is keyed by engine handle, so each start replaces
									// that engine's previous record id.
									this.engine.recordIdMap.put(aiEngine
											.getHandle(), recordId);
								}
							}
						}
					}

					// The same steps as the local block, for the cloud engine.
					if (engine.cloudEnabled) { // 远程请求分支

						SpeechConfig params = engine.cloudParams;
						AIEngine aiEngine = this.engine.cloudEngine;

						if (params != null && aiEngine != null) {

							boolean isLocal = params.getSessionId().equals(
									"native");

							if (params.getAppKey().equals("")) {
								params
										.setAppKey(Util
												.getDid(this.engine.context));
							}

							if (!isLocal && params.isCloud()) {
								params.setSampleBits(Util
										.getNetworkQuality(this.engine.context));
							}

							String paramsJsonStr = params.toString();

							AILog.debug(TAG, "SpeechParams:\t" + paramsJsonStr);

							synchronized (this.engine.recordIdMap) {
								String recordId = aiEngine.start(
										paramsJsonStr, this.engine);
								if (recordId == null) {
									this.engine.sendEvent(
											EngineEvent.MSG_ERROR,
											new AIError(
													70902,
													"无法启动引擎!"));
								} else {
									this.engine.recordIdMap.put(aiEngine
											.getHandle(), recordId);
								}
							}

						}

					}
				} else {
					// start recorder

					if (this.engine.recorder == null) {
						// An echo-enabled config gets a SimulatedRecorder; otherwise an
						// AudioRecorder is built with localParams' sample rate, channel and record
						// timeout. It is stored in engine.recorder and reused by later sessions.
						this.engine.recorder = this.engine.localParams
								.isEchoEnabled() ? SimulatedRecorder
								.start(this.engine.localParams)
								: AudioRecorder.create(
										this.engine.localParams
												.getSampleRate(),
										this.engine.localParams
												.getAudioChannel(),
										this.engine.localParams
												.getRecordTimeout(),
										this.engine);
					}

					if (this.engine.recorder != null) {
						// The id returned here tags every recorder callback. Handlers drop
						// callbacks whose id differs as expired.
						this.engine.sessionId = this.engine.recorder
								.start(engine);
					}

					if (!TextUtils.isEmpty(engine.localParams.getUserId())) {
						// A non-empty user id is used as the WAV file path. MSG_RECORDER_STOPPED
						// closes the file under the same test.
						this.engine.wavWriter = WavFileWriter
								.createWavFileWriter(
										new File(engine.localParams
												.getUserId()),
										this.engine.recorder);
					}
				}

			} else {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
			}
			break;

		case MSG_STOP:
			if (engine.state == EngineState.STATE_RUNNING) {

				if (engine.recorder != null && engine.recorder.isRecording()) {
					AILog.debug(TAG, "detect recording , stop recorder!");
					// Stopping the recorder leads to onEnd, which posts MSG_RECORDER_STOPPED; that
					// event finishes a recorder session.
					engine.recorder.stop();
				}

				// Without a recorder, no MSG_RECORDER_STOPPED will come, so STOP moves to STOPPED
				// and stops the engines directly.
				if (engine.localParams.isRecording()) {
					engine.state = EngineState.STATE_STOPPED;

					if (engine.localEngine != null) {
						engine.localEngine.stop();
					}

					// The cloud engine is stopped only while it has not failed. Its timeout then
					// posts MSG_CLOUD_FAILED(true) unless a final cloud result cancels it within
					// cloudTimeoutMs.
					if (engine.cloudEnabled && !engine.cloudFailed) {
						if (engine.cloudEngine != null) {
							engine.cloudEngine.stop();
						}

						// An earlier timeout is cancelled first so that only one can fire.
						if (engine.cloudTimeoutTask != null) {
							engine.cloudTimeoutTask.cancel();
						}

						// A new task is built each time because a java.util.TimerTask can be
						// scheduled only once; reusing one would throw IllegalStateException.
						engine.cloudTimeoutTask = engine.new CloudTimeoutTask();
						try {
							AITimer.getInstance().schedule(
									engine.cloudTimeoutTask,
									engine.cloudTimeoutMs);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
			}
			break;

		case MSG_RELEASE:
			// Release works from any non-IDLE state. It ends with IDLE, so only a new MSG_NEW
			// makes the engine usable again.
			if (engine.state != EngineState.STATE_IDLE) {
				if (engine.state == EngineState.STATE_RUNNING
						&& engine.recorder != null
						&& engine.recorder.isRecording()) {
					AILog.debug(TAG, "detect recording , stop recorder!");
					engine.recorder.stop();
				}

				if (engine.recorder != null) {
					engine.recorder.release();
				}

				if (engine.noSpeechTask != null) {
					engine.noSpeechTask.cancel();
				}

				if (engine.cloudEngine != null) {
					engine.cloudEngine.delete();
				}

				if (engine.localEngine != null) {
					engine.localEngine.delete();
				}

				engine.state = EngineState.STATE_IDLE;

				// In debug mode the looper belongs to a HandlerThread made for this engine, so it
				// is quit. A null looper makes sendEvent drop every later event. The shared looper
				// keeps running.
				if (engine.localConfig.isDebug()) {
					getLooper().quit();
					engine.looper = null;
				}
			} else {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
			}
			break;

		case MSG_CANCEL:
			if (engine.state == EngineState.STATE_RUNNING
					|| engine.state == EngineState.STATE_STOPPED
					|| engine.state == EngineState.STATE_NEWED) {
				if (engine.cloudEnabled) {
					if (engine.cloudEngine != null) {
						engine.cloudEngine.cancel();
					}
				}

				if (engine.localEngine != null) {
					engine.localEngine.cancel();
				}

				if (engine.cloudTimeoutTask != null) {
					engine.cloudTimeoutTask.cancel();
				}

				// clear all state variables and clear statemachine
				engine.recordIdMap.clear();

				if (engine.recorder != null && engine.recorder.isRecording()) {
					AILog.debug(TAG, "detect recording , stop recorder!");
					engine.recorder.stop();
				}

				// Only flag -1 events are purged. Flag 1 events (NEW, START, CANCEL, STOP,
				// RELEASE) are caller requests and stay queued.
				for (EngineEvent e : EngineEvent.values()) {
					if (e.getFlag() == -1
							&& engine.engineHandler.hasMessages(e.getCode())) {
						engine.engineHandler.removeMessages(e.getCode());
						AILog.debug(TAG, "clear message: " + e.name());
					}
				}

				// NEWED lets the next MSG_START begin a session at once.
				engine.state = EngineState.STATE_NEWED;

			} else {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
			}
			break;

		case MSG_ERROR:
			AIError error = (AIError) msg.obj;
			AILog.warn(TAG, error.toString());
			// In IDLE the error is only logged. One case is the VAD failure posted during MSG_NEW.
			if (engine.state != EngineState.STATE_IDLE) {

				if (engine.state == EngineState.STATE_RUNNING
						| engine.state == EngineState.STATE_STOPPED) {
					// 网络异常或服务端返回500/400时，不将异常抛出，而是继续本地识别
					if (error.isNetWorkError()
							|| error.getErrId() == 500
							|| error.getErrId() == 400) {

						engine.cloudFailed = true;

						if (engine.cloudEngine != null) {
							engine.cloudEngine.cancel();
						}
						engine.sendEvent(EngineEvent.MSG_CLOUD_FAILED, false);

					} else {
						// 回调异常并重置状态
						engine
								.notifyListener(ListenerEvent.MSG_ERROR,
										msg.obj);

						if (engine.cloudEngine != null) {
							engine.cloudEngine.cancel();
						}

						if (engine.localEngine != null) {
							engine.localEngine.cancel();
						}

						// clear all state variables and clear statemachine
						engine.recordIdMap.clear();

						if (engine.recorder != null
								&& engine.recorder.isRecording()) {
							AILog.debug(TAG, "detect recording , stop recorder!");
							engine.recorder.stop();
						}

						for (EngineEvent e : EngineEvent.values()) {
							if (e.getFlag() == -1
									&& engine.engineHandler.hasMessages(e
											.getCode())) {
								engine.engineHandler.removeMessages(e.getCode());
								AILog.debug(TAG, "clear message: " + e.name());
							}
						}

						engine.state = EngineState.STATE_NEWED;
					}
				} else {
					AILog.debug(TAG, "Invalid State：" + engine.state.name()
							+ " when MSG: " + evt.name());
				}
			}
			break;

		case MSG_RECORDER_RELEASED:

			// A released recorder can no longer produce speech, so the no-speech timeout is
			// cancelled.
			if (engine.noSpeechTask != null) {
				engine.noSpeechTask.cancel();
			}

			break;

		case MSG_RECORDER_STOPPED:

			Long id = (Long) msg.obj;

			// The long field is compared by value with the unboxed Long.
			if (engine.sessionId != id) {
				AILog
						.warn(
								TAG,
								"AudioRecord callback event: MSG_RECORD_STOPPED invalid because session is expired.");
				break;
			}

			// Closes the WAV opened in MSG_START under the same condition, also when a cancel, an
			// error or a merge has already ended the session.
			if (!TextUtils.isEmpty(engine.localParams.getUserId())) {
				engine.wavWriter.closeWav();
			}

			// Only a running session moves on to STOPPED here. After a cancel, error or merge the
			// state is NEWED, and only the WAV file is closed.
			if (engine.state == EngineState.STATE_RUNNING) {

				engine.state = EngineState.STATE_STOPPED;

				if (!engine.cloudFailed && engine.cloudEnabled) {
					if (engine.cloudEngine != null) {
						engine.cloudEngine.stop();
					}
				}

				if (engine.localEngine != null) {
					engine.localEngine.stop();
				}

				// Unlike MSG_STOP, this arms the cloud timeout whenever cloud is enabled, whether
				// or not cloudFailed is set.
				if (engine.cloudEnabled) {
					// start cloud engine timeout task
					if (engine.cloudTimeoutTask != null) {
						engine.cloudTimeoutTask.cancel();
					}
					engine.cloudTimeoutTask = engine.new CloudTimeoutTask();
					try {
						AITimer.getInstance().schedule(
								engine.cloudTimeoutTask,
								engine.cloudTimeoutMs);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}

			} else {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
			}
			break;

		case MSG_RECORD_START:

			id = (Long) msg.obj;

			if (engine.sessionId != id) {
				AILog
						.warn(
								TAG,
								"AudioRecord callback event: MSG_RECORD_START invalid because session is expired.");
				break;
			}

			if (engine.state == EngineState.STATE_RUNNING
					|| engine.state == EngineState.STATE_STOPPED) {

				// A recorder session can contain several recordings, so results from the previous
				// one are dropped before the engines restart.
				engine.localResult = null;
				engine.localParser = null;
				engine.cloudResult = null;
				engine.cloudParser = null;

				{

					// These are the same start-and-register steps as in MSG_START, now done once
					// the recorder has really started.
					SpeechConfig params = engine.localParams;
					AIEngine aiEngine = this.engine.localEngine;

					// start local engine
					if (params != null && aiEngine != null) {

						boolean isLocal = params.getSessionId().equals(
								"native");

						if (params.getAppKey().equals("")) {
							params
									.setAppKey(Util
											.getDid(this.engine.context));
						}

						if (!isLocal && params.isCloud()) {
							params.setSampleBits(Util
									.getNetworkQuality(this.engine.context));
						}

						String paramsJsonStr = params.toString();

						AILog.debug(TAG, "SpeechParams:\t" + paramsJsonStr);

						synchronized (this.engine.recordIdMap) {
							String recordId = aiEngine.start(paramsJsonStr,
									this.engine);
							if (recordId == null) {
								this.engine.sendEvent(EngineEvent.MSG_ERROR,
										new AIError(
												70902,
												"无法启动引擎!"));
							} else {
								this.engine.recordIdMap.put(aiEngine.getHandle(),
										recordId);
							}
						}
					}
				}

				// start cloud engine
				if (engine.cloudEnabled) {

					SpeechConfig params = engine.cloudParams;
					AIEngine aiEngine = this.engine.cloudEngine;

					if (params != null && aiEngine != null) {

						boolean isLocal = params.getSessionId().equals(
								"native");

						if (params.getAppKey().equals("")) {
							params
									.setAppKey(Util
											.getDid(this.engine.context));
						}

						if (!isLocal && params.isCloud()) {
							params.setSampleBits(Util
									.getNetworkQuality(this.engine.context));
						}

						String paramsJsonStr = params.toString();

						AILog.debug(TAG, "SpeechParams:\t" + paramsJsonStr);

						synchronized (this.engine.recordIdMap) {
							String recordId = aiEngine.start(paramsJsonStr,
									this.engine);
							if (recordId == null) {
								this.engine.sendEvent(EngineEvent.MSG_ERROR,
										new AIError(
												70902,
												"无法启动引擎!"));
							} else {
								this.engine.recordIdMap.put(aiEngine.getHandle(),
										recordId);
							}
						}
					}
				}

				// start timer to make no speech task if wait for speech
				if (engine.localParams.isSessionEnabled()) {

					if (this.engine.noSpeechTask != null) {
						this.engine.noSpeechTask.cancel();
					}
					this.engine.noSpeechTask = this.engine.new NoSpeechTask();

					try {
						if (engine.localParams.getWaitTimeout() > 0) {
							AITimer.getInstance().schedule(
									this.engine.noSpeechTask,
									engine.localParams.getWaitTimeout());
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}

				engine
						.notifyListener(ListenerEvent.MSG_READY_FOR_SPEECH,
								null);

			} else {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
			}
			break;

		case MSG_RECORD_RECEIVE_DATA:

			// Slot 0 holds the session id and slot 1 the audio bytes, as built by onData() or
			// feed().
			Object[] temp = (Object[]) msg.obj;
			id = (Long) temp[0];

			// feed() always tags data with 0. Fed audio therefore passes only while sessionId is
			// still 0, its value until a recorder start sets it.
			if (engine.sessionId != id) {
				AILog
						.warn(
								TAG,
								"AudioRecord callback event: MSG_RECORD_RECEIVE_DATA invalid because session is expired.");
				break;
			}

			final byte[] data = (byte[]) temp[1];

			// Audio that arrives after STOPPED, for example feed() calls after stop(), is dropped.
			if (engine.state == EngineState.STATE_RUNNING) {

				// After a cloud failure, audio goes only to the local engine.
				if (!engine.cloudFailed && engine.cloudEnabled) {

					// cloud engine
					if (engine.cloudEngine != null) {
						// isOnline() chooses echo() with an explicit length instead of feed() for
						// both engines.
						if (engine.localParams.isOnline()) {
							engine.cloudEngine.echo(data, data.length);
						} else {
							engine.cloudEngine.feed(data);
						}
					}
				}

				// local engine
				if (engine.localEngine != null) {
					if (engine.localParams.isOnline()) {
						engine.localEngine.echo(data, data.length);
					} else {
						engine.localEngine.feed(data);
					}
				}

				// 音频数据回调
				engine.notifyListener(
						ListenerEvent.MSG_BUFFER_RECEIVED, data);

				// write WAV file
				if (!TextUtils.isEmpty(engine.localParams.getUserId())) {
					engine.wavWriter.writeWavData(data);
				}

			} else {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
			}
			break;

		case MSG_VAD_START:
			if (engine.state == EngineState.STATE_RUNNING) {

				// Speech was heard, so the no-speech timeout is cancelled.
				if (engine.noSpeechTask != null) {
					engine.noSpeechTask.cancel();
				}

				engine.notifyListener(
						ListenerEvent.MSG_BEGINNING_OF_SPEECH, null);
			} else {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
			}
			break;

		case MSG_VAD_END:

			if (engine.state == EngineState.STATE_RUNNING) {

				// With stop-on-VAD, stopping the recorder later brings MSG_RECORDER_STOPPED, which
				// finishes a recorder session.
				if (engine.localParams.isStopOnVad()) {
					if (engine.recorder != null
							&& engine.recorder.isRecording()) {
						AILog.debug(TAG, "detect recording , stop recorder!");
						engine.recorder.stop();
					}
				}

				// Without a recorder, VAD end finishes the session just like MSG_STOP. A recorder
				// session without stop-on-VAD stays RUNNING.
				if (engine.localParams.isRecording()) {
					engine.state = EngineState.STATE_STOPPED;

					if (engine.localEngine != null) {
						engine.localEngine.stop();
					}

					if (engine.cloudEnabled) {
						if (!engine.cloudFailed) {
							if (engine.cloudEngine != null) {
								engine.cloudEngine.stop();
							}

							// start cloud engine timeout task
							if (engine.cloudTimeoutTask != null) {
								engine.cloudTimeoutTask.cancel();
							}
							engine.cloudTimeoutTask = engine.new CloudTimeoutTask();
							try {
								AITimer.getInstance().schedule(
										engine.cloudTimeoutTask,
										engine.cloudTimeoutMs);
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}
					}
				}

				engine.notifyListener(
						ListenerEvent.MSG_END_OF_SPEECH, null);
			} else {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
			}
			break;

		case MSG_VOLUME_CHANGED:
			if (engine.state == EngineState.STATE_RUNNING) {
				engine.notifyListener(
						ListenerEvent.MSG_RMS_CHANGED, msg.obj);
			} else {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
			}
			break;

		case MSG_LOCAL_RESULT:
			if (engine.state == EngineState.STATE_RUNNING
					|| engine.state == EngineState.STATE_STOPPED) {

				// The parser built from the result's JSON is what getLocalDomain and
				// getLocalConfidence read.
				engine.localResult = (AIResult) msg.obj;
				engine.localParser = new JSONResultParser(engine.localResult
						.getResultObject().toString());

				// While the cloud can still answer, the local result is merged early only under
				// localPrefer, with confidence ≥ localThreshold and a domain listed in
				// localDomains. For example, with threshold 0.6, confidence 0.7 in a listed domain
				// merges now and cancels the cloud; confidence 0.5 waits for the cloud result or
				// its timeout.
				if (engine.cloudEnabled && !engine.cloudFailed
						&& engine.cloudResult == null) {

					if (engine.localPrefer
							&& engine.getLocalConfidence() >= engine.localThreshold
							&& engine.matchesLocalDomain()) {

						if (engine.cloudTimeoutTask != null) {
							engine.cloudTimeoutTask.cancel();
						}

						if (engine.cloudEngine != null) {
							engine.cloudEngine.cancel();
						}

						engine.sendEvent(EngineEvent.MSG_MERGE_RESULT, null);

						AILog.info(TAG, "local prefer out.");
					} else {
						AILog.debug(TAG, "waiting for cloud result.");
					}

				} else {
					// No cloud answer is pending (cloud disabled, failed or already answered), so
					// the result is merged at once.
					engine.sendEvent(EngineEvent.MSG_MERGE_RESULT, null);
				}
			} else {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
			}
			break;

		case MSG_CLOUD_RESULT:
			if (engine.state == EngineState.STATE_RUNNING
					|| engine.state == EngineState.STATE_STOPPED) {

				AIResult result = (AIResult) msg.obj;

				// Non-final cloud results go straight to the listener as partial results and are
				// not stored.
				if (result.isLast()) {

					if (engine.cloudTimeoutTask != null) {
						engine.cloudTimeoutTask.cancel();
					}

					// 最终结果
					engine.cloudResult = result;
					engine.cloudParser = new JSONResultParser(engine.cloudResult
							.getResultObject().toString());

					if (engine.localResult != null) {
						engine.sendEvent(EngineEvent.MSG_MERGE_RESULT, null);
					} else {
						// Under cloudPrefer, the cloud result is used at once unless its domain is
						// listed in cloudDomains. For example, domain music with cloudDomains
						// {"music"} keeps waiting for local. Without cloudPrefer the handler
						// always waits for the local result.
						boolean cloudDomainUnlisted = true;
						if (engine.cloudPrefer) {
							for (String domain : engine.cloudDomains) {
								if (TextUtils.equals(
										engine.getCloudDomain(), domain)) {
									cloudDomainUnlisted = false;
								}
							}
						}

						if (engine.cloudPrefer && cloudDomainUnlisted) {

							// 强制使用cloud，不等离线，离线disable
							if (engine.localEngine != null) {
								engine.localEngine.cancel();
							}
							engine.sendEvent(EngineEvent.MSG_MERGE_RESULT, null);
							AILog.info(TAG, "cloud prefer out.");
						} else {
							AILog.debug(TAG, "waiting for local result.");
						}
					}

				} else {
					engine
							.notifyListener(ListenerEvent.MSG_RESULTS,
									result);
				}

			} else {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
			}
			break;

		case MSG_MERGE_RESULT:

			if (engine.state == EngineState.STATE_RUNNING
					|| engine.state == EngineState.STATE_STOPPED) {

				AIResult mergeResult = null;

				// A custom rule receives both results, and either one may be null.
				if (engine.mergeRule != null) {
					// 外部的合并策略
					mergeResult = engine.mergeRule.mergeResult(
							engine.localResult, engine.cloudResult);

				} else if (engine.cloudResult != null
						&& engine.localResult != null) {

					// Local wins outright at confidence ≥ localThreshold when its domain is listed
					// in localDomains.
					if (engine.getLocalConfidence() >= engine.localThreshold
							&& engine.matchesLocalDomain()) {
						// 本地是strong，而且置信度大于等于localThreshold
						mergeResult = engine.localResult;
					} else {
						String cloudDomain = engine.getCloudDomain();
						String localDomain = engine.getLocalDomain();

						// If domainMap maps the cloud domain onto the local domain, local still
						// wins at confidence ≥ cloudThreshold in a listed domain. For example,
						// with localThreshold 0.8, cloudThreshold 0.5 and confidence 0.6, local is
						// returned. TextUtils.equals treats two nulls as equal.
						String mapToLocalDomain = engine.domainMap
								.get(cloudDomain);

						if (TextUtils.equals(mapToLocalDomain, localDomain)) {
							if (engine.matchesLocalDomain()
									&& engine.getLocalConfidence() >= engine.cloudThreshold) {
								// 本地是strong，而且置信度大于等于cloudThreshold
								AILog.info(TAG,
										"cloud.domain=local.domain,local is strong & conf >= lth, return local.");
								mergeResult = engine.localResult;
							} else {
								// 本地是weak，返回云端
								AILog.info(TAG,
										"cloud.domain=local.domain,local is weak, return cloud.");
								mergeResult = engine.cloudResult;
							}
						} else {
							// cloud.domain!=local.domain
							AILog.info(TAG,
									"cloud.domain!=local.domain, return cloud.");
							mergeResult = engine.cloudResult;
						}
					}

				} else if (engine.cloudResult != null) {
					// 仅有云端
					mergeResult = engine.cloudResult;
				} else if (engine.localResult != null) {
					// 仅有本地
					mergeResult = engine.localResult;
				}

				// The results are cleared before the listener is notified, so the next session
				// starts empty.
				engine.localResult = null;
				engine.localParser = null;
				engine.cloudResult = null;
				engine.cloudParser = null;

				// 最终结果回调
				if (mergeResult.isLast()) {

					engine.notifyListener(ListenerEvent.MSG_RESULTS,
							mergeResult);

					if (engine.recorder != null && engine.recorder.isRecording()) {
						AILog.debug(TAG, "detect recording , stop recorder!");
						engine.recorder.stop();
					}

					for (EngineEvent e : EngineEvent.values()) {
						if (e.getFlag() == -1
								&& engine.engineHandler.hasMessages(e.getCode())) {
							engine.engineHandler.removeMessages(e
									.getCode());
							AILog.debug(TAG, "clear message: " + e.name());
						}
					}
				}

				engine.state = EngineState.STATE_NEWED;

			} else {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
			}
			break;

		case MSG_CLOUD_FAILED:
			if (engine.state == EngineState.STATE_NEWED
					|| engine.state == EngineState.STATE_RUNNING
					|| engine.state == EngineState.STATE_STOPPED) {

				// true comes from CloudTimeoutTask and cancels the cloud engine. false comes from
				// MSG_ERROR, which has already cancelled it, so it only stops the pending timeout.
				boolean cancelCloudEngine = (Boolean) msg.obj;

				if (cancelCloudEngine) {
					AILog.debug("", "before cancel");
					if (engine.cloudEngine != null) {
						engine.cloudEngine.cancel();
					}
					AILog.debug("", "after cancel");
				} else {
					if (engine.cloudTimeoutTask != null) {
						engine.cloudTimeoutTask.cancel();
					}
				}

				engine.cloudFailed = true;

				// A local result that is waiting is merged now. A later one merges as soon as it
				// arrives, because cloudFailed is now set.
				if (engine.localResult != null) {
					engine.sendEvent(EngineEvent.MSG_MERGE_RESULT, null);
				}

			} else {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
			}

			break;

		case MSG_SET_NETWORK:

			if (engine.state == EngineState.STATE_IDLE) {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
				break;
			}

			String param = (String) msg.obj;

			if (engine.localEngine != null && !TextUtils.isEmpty(param)) {
				// The option goes only to the local engine, as the string's bytes in the platform
				// default charset.
				engine.localEngine.setOption(param.getBytes());
			}

			break;

		case MSG_SET_CLOUD_ENABLE:

			if (engine.state == EngineState.STATE_IDLE) {
				AILog.debug(TAG, "Invalid State：" + engine.state.name()
						+ " when MSG: " + evt.name());
				break;
			}

			// Engines are created only in MSG_NEW. Enabling cloud after a MSG_NEW that ran with
			// cloud disabled leaves cloudEngine null, and the null checks skip it.
			engine.cloudEnabled = (Boolean) msg.obj;

			AILog.info(TAG, "cloud enable:" + engine.cloudEnabled);

			break;
		}

		if (evt != EngineEvent.MSG_RECORD_RECEIVE_DATA
				&& evt != EngineEvent.MSG_VOLUME_CHANGED) {
			AILog.debug(TAG, "Next:\t" + engine.state.name());
		}

	}

}

/*
 * Runs speech recognition: it drives the ASR thread, the optional VAD thread, and either the audio
 * recorder or audio fed in by the caller. All public calls and callbacks hold lock and check
 * state. The usual path is NEWED, then start (RUNNING), then stop or the VAD end (WAITING), then
 * the last result (NEWED), and release leads to IDLE. A CyclicBarrier sized to the engine thread
 * count delays the MSG_INIT report until every thread has initialised.
 */
package com.quavador.asr;

import com.quavador.AIError;
import com.quavador.QuavaDor;
import com.quavador.BaseProcessor;
import com.quavador.BaseProcessor.MessageType;
import com.quavador.BaseProcessor.ProcessorState;
import com.quavador.audio.AudioCallback;
import com.quavador.audio.AudioRecorder;
import com.quavador.callback.AsrEventCallback;
import com.quavador.common.AppLogger;
import com.quavador.params.PauseParams;
import com.quavador.params.SpeechParams;
import com.quavador.tts.TtsBaseConfig;
import com.quavador.tts.TtsJsonConfig;
import com.quavador.vad.VadListener;
import com.quavador.vad.VadThread;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 语音识别管理类
 */
public final class AsrProcessor extends BaseProcessor implements
		AudioCallback {

	public static String TAG = "AsrProcessor";
	/** ASR引擎线程 */
	private AsrThread asrThread;
	/** Vad 引擎线程 */
	VadThread vadThread;

	private CyclicBarrier barrier;

	private SpeechParams speechParams;

	private TtsBaseConfig config;

	PauseParams vadParams;

	Object lock = new Object();

	private ExecutorService executor;

	/**
	 * 实例化asr
	 */
	public final void initProcessor(AsrEventCallback callback, TtsBaseConfig config, TtsJsonConfig vadConfig) {

		init(callback, QuavaDor.getContext(), TAG);
		this.config = config;

		AppLogger.info(TAG, "new AsrProcessor");

		// With VAD enabled this is 2: one pool thread each for ASR and VAD, and a barrier needing
		// 2 arrivals.
		int numThread = 1;
		if (vadConfig.getEnabled()) {
			numThread += 1;
		}

		executor = Executors.newFixedThreadPool(numThread);

		// BarrierAction runs once, on the last thread to call awaitInit, after all numThread
		// threads have arrived.
		this.barrier = new CyclicBarrier(numThread, new BarrierAction());

		asrThread = new AsrThread(new AsrListener(this));
		executor.execute(asrThread);
		 
		// 是否需要初始化VadThread
		if (vadConfig.getEnabled()) {
			vadThread = new VadThread(
					new VadListenerImpl());
			executor.execute(vadThread);
			// The VAD thread is told to initialise before the ASR thread. The barrier still waits
			// for both, whatever order they finish in.
			vadThread.newKernel(vadConfig);
		}
		// 初始化引擎
		asrThread.newKernel();
		callbackState = ProcessorState.STATE_RUNNING;

	}

	/**
	 * Only -1 marks init as failed, and any other code counts as success. The flag is read by
	 * BarrierAction when the barrier trips.
	 */
	public final void awaitInit(int errId) {
		if (errId == -1) {
			initFailed = true;
		}
		try {
			// This blocks the calling engine thread. Interruption or a broken barrier is printed
			// and not reported.
			barrier.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (BrokenBarrierException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动语音识别。<br>
	 * 
	 * @param speechParams
	 *            语音参数
	 * 
	 * @param vadParams
	 *            vad 参数
	 */
	public final void start(SpeechParams speechParams,
			PauseParams vadParams) {

		synchronized (lock) {
			AppLogger.info(TAG, "start");
			callbackState = ProcessorState.STATE_RUNNING;

			// start is accepted only from NEWED, which BarrierAction sets after a successful init
			// or a finished session.
			if (state != ProcessorState.STATE_NEWED) {
				reportInvalidState("start");
				return;
			}
			this.speechParams = speechParams;
			this.vadParams = vadParams;
			transferState(ProcessorState.STATE_RUNNING);

			// 自定义录音机
			if (config.isEnabled()) {
				AppLogger.info(TAG, "isUseCustomFeed");
				asrThread.startKernel(speechParams);

				if (vadParams.isRecordEnabled()) {
					vadThread.startKernel(vadParams);
				}

			} else {

				// The recorder is created on the first start only and reused by later sessions.
				if (recorder == null) {
					AppLogger.info(BaseProcessor.tag, "createRecorder");
					recorder = AudioRecorder.create(speechParams.getSampleRate(),
							speechParams.getChunkSize(),
							speechParams.getRecordTimeout(), this);
				}

				startRecorder(this);
			}
		}
	}

	/**
	 * 通知识别引擎录音结束和停止 录音机，该方法用于按下说话和松开说话之类的业务。
	 */
	public final void stop() {

		synchronized (lock) {
			AppLogger.info(TAG, "stop");

			if (state != ProcessorState.STATE_RUNNING) {
				reportInvalidState("stop");
				return;
			}

			// The recorder is unregistered before WAITING, so no more onData chunks reach the
			// kernels after the stop message.
			unregisterRecorder(this);

			transferState(ProcessorState.STATE_WAITING);
			asrThread.stopKernel();

			if (vadParams.isRecordEnabled()) {
				vadThread.stopKernel();
			}
		}
	}

	/**
	 * 停止录音机并传递cancel语义给识别引擎，识别引擎将终止识别，并回复cancelled状态。
	 */
	public final void cancel() {
		AppLogger.info(TAG, "cancel");
		// The callbacks and the no-speech timer are cleared before taking the lock. callbackState
		// is set even if the state check below rejects the cancel.
		removeCallbacks();
		cancelNoSpeechTimer();
		callbackState = ProcessorState.STATE_CANCELED;

		synchronized (lock) {

			if (state != ProcessorState.STATE_RUNNING
					&& state != ProcessorState.STATE_WAITING) {
				reportInvalidState("cancel");
				return;
			}

			unregisterRecorder(this);
			// Cancel, unlike stop, sends message 4, which closes the socket. No final result is
			// expected, so the state goes straight back to NEWED.
			asrThread.cancelKernel();
			if (vadParams.isRecordEnabled()) {
				vadThread.stopKernel();
			}
			transferState(ProcessorState.STATE_NEWED);
		}

	}

	/**
	 * 直接向识别引擎的识别入口传递音频数据。
	 * 
	 * @param audioData
	 *            byte类型的音频数据。
	 */
	public final void feed(byte[] audioData) {
		synchronized (lock) {
			if (state != ProcessorState.STATE_RUNNING) {
				reportInvalidState("feed");
				return;
			}
			// With VAD recording on, audio goes to the VAD thread, which passes speech on through
			// onAudio. Otherwise it goes straight to ASR.
			if (vadParams.isRecordEnabled()) {
				vadThread.feedAudio(audioData);
			} else {
				asrThread.feedAudio(audioData);
			}

			sendMessage(MessageType.MSG_BUFFER_RECEIVED, audioData);
		}
	}

	/**
	 * release asr
	 */
	public final void release() {
		synchronized (lock) {
			AppLogger.info(TAG, "release");
			if (state == ProcessorState.STATE_IDLE) {
				reportInvalidState("release");
				return;
			}

			// 在识别过程中释放引擎，将强制关闭麦克风
			if (state == ProcessorState.STATE_RUNNING) {
				unregisterRecorder(this);
			}
			transferState(ProcessorState.STATE_IDLE);
			stopRecorder();
			cancelNoSpeechTimer();
			asrThread.releaseKernel();
			if (vadThread != null) {
				vadThread.releaseKernel();
			}

			if (context != null) {
				context = null;
			}
			// shutdown interrupts nothing. The pool threads end when their loops finish handling
			// the release messages.
			executor.shutdown();
		}
	}

	/**
	 * 开始识别， 录音机打开成功会调用此方法
	 */
	@Override
	public final void onComplete() {
		synchronized (lock) {
			AppLogger.info(TAG, "onRecordStarted");

			sendMessage(MessageType.MSG_READY_FOR_SPEECH, null);

			// The READY message is sent even when the state check fails.
			if (state == ProcessorState.STATE_RUNNING) {
				asrThread.startKernel(speechParams);
				// A max-speech timer covers every session. The no-speech timer runs only with VAD,
				// since only onVadStart cancels it.
				startMaxSpeechTimer(speechParams);

				if (vadParams.isRecordEnabled()) {
					// 开始半双工的无声检测
					startNoSpeechTimer(speechParams);
					vadThread.startKernel(vadParams);
				}

			} else {
				reportInvalidState("onRecordStarted");
			}
		}
	}

	@Override
	public final void onData(byte[] data, int dataSize) {

		synchronized (lock) {
			if (state == ProcessorState.STATE_RUNNING) {
				// The chunk is copied to an array of exactly dataSize bytes, so each queued
				// message owns its bytes apart from the data array passed in.
				byte[] buffer = new byte[dataSize];

				System.arraycopy(data, 0, buffer, 0, dataSize);

				if (vadParams.isRecordEnabled()) {
					vadThread.feedAudio(buffer);
				} else {
					asrThread.feedAudio(buffer);
				}
				sendMessage(MessageType.MSG_BUFFER_RECEIVED, buffer);

			} else {
				reportInvalidState("onBufferReceived");
			}
		}
	}

	@Override
	public final void onError(AIError error) {
		synchronized (lock) {
			AppLogger.info(TAG, "onException : " + error.toString());
			// 70920: 资源缺失
			if (error.getErrId() == 70920) {
				sendMessage(MessageType.MSG_ERROR, error);
			} else {
				// Only a running session is torn down. The error message is sent in every state.
				if (state == ProcessorState.STATE_RUNNING) {
					asrThread.cancelKernel();
					if (vadParams.isRecordEnabled()) {
						vadThread.stopKernel();
					}
					unregisterRecorder(this);
					transferState(ProcessorState.STATE_NEWED);
				}
				sendMessage(MessageType.MSG_ERROR, error);
			}
		}
	}

	private boolean initFailed = false;

	/**
	 * Receives VAD thread callbacks. Apart from onInit, each takes the processor lock and acts
	 * only while RUNNING.
	 */
	final class VadListenerImpl implements VadListener {

		private AsrProcessor processor = AsrProcessor.this;

		@Override
		public void onInit(int errId) {

			AppLogger.info(TAG, "MyVadThreadListener onInit : " + errId);
			processor.awaitInit(errId);
		}

		@Override
		public void onVadStart() {
			synchronized (processor.lock) {
				if (state == ProcessorState.STATE_RUNNING) {
					AppLogger.debug(TAG, "onVadStart");
					// Detected speech stops the no-speech timeout.
					cancelNoSpeechTimer();
					sendMessage(MessageType.MSG_BEGINNING_OF_SPEECH, null);
				} else {
					reportInvalidState("onVadStart");
				}
			}
		}

		@Override
		public void onVadEnd() {
			synchronized (processor.lock) {
				// Speech end does the same work as stop(), and also sends MSG_END_OF_SPEECH.
				if (state == ProcessorState.STATE_RUNNING) {
					AppLogger.debug(TAG, "onVadEnd");
					unregisterRecorder(processor);
					transferState(ProcessorState.STATE_WAITING);
					asrThread.stopKernel();

					if (vadParams.isRecordEnabled()) {
						vadThread.stopKernel();
					}

					sendMessage(MessageType.MSG_END_OF_SPEECH, null);

				} else {
					reportInvalidState("onVadEnd");
				}
			}
		}

		@Override
		public void onVolumeChanged(float value) {
			synchronized (processor.lock) {
				if (state == ProcessorState.STATE_RUNNING) {
					sendMessage(MessageType.MSG_RMS_CHANGED, value);
				}
			}
		}

		@Override
		public void onAudio(byte[] data) {
			synchronized (processor.lock) {
				// Speech audio reaching WAITING or any later state is dropped.
				if (state == ProcessorState.STATE_RUNNING) {
					asrThread.feedAudio(data);
				}
			}
		}

		@Override
		public void onError(AIError error) {

			AppLogger.error(TAG, "onError : " + error.toString());

			synchronized (processor.lock) {
				AppLogger.error(TAG, "error : " + error.toString());
				// Only 70920 is forwarded. Other VAD errors are logged and the session goes on.
				if (error.getErrId() == 70920) {
					sendMessage(MessageType.MSG_ERROR, error);
				}
			}
		}
	}

	final class BarrierAction implements Runnable {

		private AsrProcessor processor = AsrProcessor.this;

		@Override
		public void run() {

			// One failed thread is enough to move the processor to IDLE and report MSG_INIT with
			// -1.
			if (processor.initFailed) {
				processor.transferState(ProcessorState.STATE_IDLE);
				processor.sendMessage(MessageType.MSG_INIT, -1);
			} else {
				processor.transferState(ProcessorState.STATE_NEWED);

				processor.sendMessage(MessageType.MSG_INIT, 0);
			}

		}

	}

	@Override
	public final void onNoSpeech() {
		synchronized (lock) {

			// The error is sent even when the session has already left RUNNING.
			if (state == ProcessorState.STATE_RUNNING) {
				asrThread.cancelKernel();
				if (vadParams.isRecordEnabled()) {
					vadThread.stopKernel();
				}
				unregisterRecorder(this);
				transferState(ProcessorState.STATE_NEWED);
			}

			sendMessage(MessageType.MSG_ERROR, new AIError(
					70904, "没有检测到语音"));

			AppLogger.warn(TAG, "no speech timeout!");
		}
	}

	@Override
	public final void onMaxSpeech() {

		synchronized (lock) {
			if (state == ProcessorState.STATE_RUNNING) {
				asrThread.cancelKernel();

				if (vadParams.isRecordEnabled()) {
					vadThread.stopKernel();
				}

				unregisterRecorder(this);
				transferState(ProcessorState.STATE_NEWED);
			}

			// Unlike no-speech, the max-speech path writes no log before sending its error.
			sendMessage(MessageType.MSG_ERROR, new AIError(
					70905, "音频时长超出阈值"));
		}
	}

}

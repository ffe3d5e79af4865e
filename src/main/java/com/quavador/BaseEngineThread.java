/*
 * Runs an engine on its own thread, driven by coded messages. The public kernel methods (new,
 * start, feed, stop, release) each put one message on a private queue, and a subclass's loop takes
 * them with takeMessage. initEngine copies each resource listed in the config out of the app
 * assets, then creates the VAD engine with this object as its callback. startEngine and
 * releaseEngine start and delete that engine. innerRelease drops the queue, so later sends are
 * ignored and takeMessage returns null, and then signals releaseSignal.
 */
package com.quavador;

import android.content.Context;

import com.quavador.common.AppLogger;
import com.quavador.common.Util;
import com.quavador.queue.Message2;
import com.quavador.queue.MessageQueue;
import com.quavador.params.SpeechParams;

import java.util.concurrent.Semaphore;

/**
 * 引擎核心线程
 * 
 */
public class BaseEngineThread extends Thread implements AIEngine.vad_callback {

	private String tag = "BaseThread";
	/** Message queue */
	private MessageQueue messageQueue;
	/** Afe,Vad... config */
	protected AIEngineUtils engineConfig;
	/** Engine error checker */
	protected ErrorResponseChecker stateHandler;
	/** Application context */
	private Context appContext;

	/**
	 * The queue and checker are built here, but appContext stays null until newKernel runs, so
	 * initEngine's resource copy depends on newKernel having been called first.
	 */
	public BaseEngineThread(String threadName) {
		this.tag = threadName;
		messageQueue = new MessageQueue();
		stateHandler = new ErrorResponseChecker();
	}

	/**
	 * Init kai engine
	 * 
	 * @param config
	 *            engine config
	 * @param engine
	 *            engine
	 * 
	 * @return -1 for failed,0 for success
	 */
	protected final int initEngine(AIEngineUtils config, AIEngine engine) {
		// With a null config nothing is copied or created, and the method falls through to return
		// -1.
		if (config != null) {
			// 资源检测
			String[] resources = config.getValues();
			if (resources != null && resources.length > 0) {
				for (String res : resources) {
					// A return of -1 stops at the first missing resource. Error 70920 is queued as
					// message 8 and no engine is created.
					if (Util.copyResource(appContext, res, null) == -1) {

						AppLogger.error(tag,
								"file " + res + " not found in assest folder, Did you forget add it?");
						// 8: error message
						sendMessage(new Message2(8,
								new AIError(70920, res + "资源准备失败，请检查是否存放在assets目录下")));
						return -1;
					}
				}
			}
			// 创建引擎
			String engineparam = config == null ? null : config
					.toString();
			AppLogger.debug(tag, "config" + engineparam);

			long ret = engine.createVad(engineparam, this);

			AppLogger.debug(tag, "AIEngine create return " + ret + ".");
			// createVad reports success with a nonzero value. For example, ret 5 returns 0, while
			// ret 0 logs the failure and reaches return -1.
			if (ret != 0) {
				AppLogger.debug(tag, "引擎初始化成功");
				// 引擎创建成功
				return 0;
			} else {
				AppLogger.debug(tag, "引擎初始化失败");
			}
		}
		return -1;
	}

	/**
	 * start engine
	 * 
	 * @param engine
	 *            engine
	 * 
	 * @param param
	 * 
	 * @return negative value for failed
	 */
	protected final int startEngine(SpeechParams param, AIEngine engine) {

		String start_param = param.toString();
		AppLogger.debug(tag,"SpeechParams:\t" +start_param);
		AppLogger.debug(tag, "engine start before");

		int ret = engine.startVad(start_param);

		AppLogger.debug(tag, "engine start end");
		AppLogger.debug(tag, "ret:" + ret);

		// Any negative start code also queues error 70902 as message 8, and the raw code is still
		// returned to the caller.
		if (ret < 0) {
			// 8: error message
			messageQueue.enqueue(new Message2(8,
					new AIError(70902, "无法启动引擎!")));
		}
		return ret;
	}

	/**
	 * release engine
	 * 
	 * @param engine
	 *            engine
	 */
	protected final void releaseEngine(AIEngine engine) {
		if (engine != null)
			engine.deleteVad();

		// The context is cleared together with the engine, so another initEngine needs a fresh
		// newKernel to set it again.
		appContext = null;
	}

	public final synchronized void startKernel(SpeechParams speechParams) {
		AppLogger.debug(tag, "startKernel");
		try {
			// 2: start message
			sendMessage(new Message2(2,
					(SpeechParams) speechParams.clone()));
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	public final synchronized void newKernel(AIEngineUtils aiEngineUtils) {
		AppLogger.debug(tag, "newKernel");

		// The context and config are stored before message 1 is queued, so the thread sees them
		// when it handles that message.
		this.appContext = QuavaDor.getContext();
		this.engineConfig = aiEngineUtils;
		// 1: new message
		sendMessage(new Message2(1));
	}

	public final synchronized void feedAudio(byte[] data) {
		// 9: feed message
		sendMessage(new Message2(9, data));
	}

	public synchronized void stopKernel() {
		AppLogger.debug(tag, "stopKernel");
		// 3: stop message
		sendMessage(new Message2(3));
	}

	public final synchronized void releaseKernel() {
		AppLogger.debug(tag, "releaseKernel");
		// 7: release message
		sendMessage(new Message2(7));
	}

	/**
	 * The queue is cleared and then set to null. From here on, sendMessage drops messages and
	 * takeMessage returns null.
	 */
	protected final synchronized void innerRelease() {
		if (messageQueue != null) {
			messageQueue.clear();
			messageQueue = null;
		}
		// This is the only place the shown code releases the semaphore, which starts with zero
		// permits.
		releaseSignal.release();
		AppLogger.info("SpeechEngine", "Semaphore release");
	}

	protected final void sendMessage(Message2 msg) {
		if (messageQueue != null)
			messageQueue.enqueue(msg);
	}

	protected final Message2 takeMessage() {
		if (messageQueue != null)
			return messageQueue.dequeue();
		return null;
	}

	// 内核线程释放时发出信号
	private Semaphore releaseSignal = new Semaphore(0);

	/**
	 * This is the VAD engine callback. Here it ignores its arguments and returns 0.
	 */
	@Override
	public int run(int type, byte[] data, int size) {
		return 0;
	}

}

/*
 * Gives cloud engine threads a message protocol: synchronized producer methods put coded messages
 * (1 new, 2 start, 3 stop, 4 cancel, 7 release, 9 feed) on a private queue. A subclass run loop
 * takes them in order. innerRelease drops the queue, and after that every send is ignored.
 */
package com.quavador.asr;

import com.quavador.QuavaDor;
import com.quavador.ErrorResponseChecker;
import com.quavador.common.AppLogger;
import com.quavador.queue.Message2;
import com.quavador.queue.MessageQueue;
import com.quavador.params.SpeechParams;

import java.util.concurrent.Semaphore;

/**
 * 引擎核心线程
 * 
 */
public class BaseCloudThread extends Thread{

	private String tag = "BaseCloudThread";
	/** Message queue */
	private MessageQueue messageQueue;
	
	public BaseCloudThread(String threadName) {
		// The semaphore and checker made here are not kept in any field.
		new Semaphore(0);
		this.tag = threadName;
		messageQueue = new MessageQueue();
		new ErrorResponseChecker();
	}

	/**
	 * A clone of the params is queued, not the caller's object. If cloning is not supported, the
	 * stack trace is printed and no start message is sent.
	 */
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

	public final synchronized void newKernel() {
		AppLogger.debug(tag, "newKernel");
		QuavaDor.getContext();
		// 1: new message
		sendMessage(new Message2(1));
	}

	public final synchronized void feedAudio(byte[] data) {
		// 9: feed message
		sendMessage(new Message2(9, data));
	}

	public final synchronized void cancelKernel() {
		AppLogger.debug(tag, "cancelKernel");
		// 4: cancel message
		sendMessage(new Message2(4));
	}

	public final synchronized void stopKernel() {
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
	 * After this the queue is null, so takeMessage returns null and the subclass loop exits.
	 */
	protected final synchronized void innerRelease() {
		AppLogger.debug(tag, "innerRelease");
		if (messageQueue != null) {
			messageQueue.clear();
			messageQueue = null;
		}
	}

	/**
	 * Messages sent after innerRelease are silently dropped.
	 */
	private void sendMessage(Message2 msg) {
		if (messageQueue != null)
			messageQueue.enqueue(msg);
	}

	protected final Message2 takeMessage() {
		if (messageQueue != null)
			return messageQueue.dequeue();
		return null;
	}

}

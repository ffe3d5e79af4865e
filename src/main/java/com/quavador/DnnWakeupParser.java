package com.quavador;

/**
 * The DNN wakeup core speaks as the wakeup core does; its results carry "confidence" in place
 * of "wakeupValue".
 */
public class DnnWakeupParser extends WakeupParser {

	public DnnWakeupParser(WakeupParser.NotifyCallback callback) {
		super(callback);
	}
}

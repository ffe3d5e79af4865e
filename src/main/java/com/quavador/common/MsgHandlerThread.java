package com.quavador.common;

/**
 * The same shared looper thread as CommonHandlerThread, under the name SpeechEngine uses.
 */
public final class MsgHandlerThread {

    private MsgHandlerThread() {
    }

    public static CommonHandlerThread getInstance() {
        return CommonHandlerThread.getInstance();
    }
}

package com.quavador.common;

import android.os.HandlerThread;

/**
 * The SDK's one long-lived looper thread; engines handle their messages on it. Started on first
 * use and never quit.
 */
public final class CommonHandlerThread extends HandlerThread {

    private static CommonHandlerThread instance;

    private CommonHandlerThread() {
        super("CommonHandlerThread");
    }

    public static synchronized CommonHandlerThread getInstance() {
        if (instance == null) {
            instance = new CommonHandlerThread();
            instance.start();
        }
        return instance;
    }
}

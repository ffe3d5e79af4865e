package com.quavador.common;

import java.util.Timer;

/**
 * The one timer thread (a daemon) that runs the SDK's timeouts and progress tasks.
 */
public final class AITimer extends Timer {

    private static AITimer instance;

    private AITimer() {
        super("AITimer", true);
    }

    public static synchronized AITimer getInstance() {
        if (instance == null) {
            instance = new AITimer();
        }
        return instance;
    }
}

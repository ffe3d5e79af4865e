package com.quavador;

import android.content.Context;

import com.quavador.common.AppLogger;

public class QuavaDor {

    public static boolean ECHO_ENABLE = false;

    /**
     * Static, so it lives as long as the process. Pass the application context, as init asks, so
     * that no Activity is kept alive.
     */
    private static Context context;

    /**
     * Initialize QuavaDor
     * @param context Application Context (You can get it via API getApplicationContext in your Application)
     * @return Result
     */
    public static int init(Context context) {
        // Only stores the context and always returns 0. getContext returns null until this has
        // been called.
        QuavaDor.context = context;
        return 0;
    }
    /**
     * Open debugging logs
     * <p>WARNING: Please close when publishing the application formally since such behaviour will cause the leak of internal information.</p>
     */
    public static void openLog() {
        // Turns on all three logging switches together. No method in this class turns them back
        // off.
        LogSwitch.enabled = true;
        AppLogger.enabled = true;
        AppLogger.traceEnabled = true;
    }

    /**
     * Get context
     * @return Application Context
     */
    public static Context getContext() {
        return context;
    }
}

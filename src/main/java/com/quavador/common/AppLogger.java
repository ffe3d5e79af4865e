/*
 * Writes log lines through Android's Log.println; debug and info print only while the static
 * enabled flag is true, and warn and error always print.
 */
package com.quavador.common;

import android.util.Log;

import com.quavador.LogSwitch;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class AppLogger {


    /**
     * Copied from LogSwitch.enabled once, when this class initializes, so only assigning this
     * field changes it later.
     */
    public static boolean enabled = LogSwitch.enabled;
    public static boolean traceEnabled;

    static {
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        new Date();
    }


    public static void debug(String tag,String msg) {
        if (enabled)
        Log.println(Log.DEBUG,tag, msg);
    }




    public static void info(String tag ,String msg) {
        if (enabled)
        Log.println(Log.INFO,tag, msg);
    }

    public static void warn(String tag,String msg) {
        Log.println(Log.WARN,tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.println(Log.ERROR, tag, msg);
    }
}

package com.quavador.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log of the engine layer. Console output follows consoleEnabled (warnings and errors always
 * print, as in AppLogger); lines also go to the file opened by openLogFile while fileEnabled and
 * logToFile are set. AIConstant.openLog/closeLog switch both flags.
 */
public final class AILog {

    public static boolean consoleEnabled = false;
    public static boolean fileEnabled = false;
    public static boolean logToFile = false;

    private static final LogFileWriter fileWriter = new LogFileWriter();

    private AILog() {
    }

    /**
     * Opens (appends to) name in the app's external cache dir as the log file.
     */
    public static void openLogFile(Context context, String name) {
        fileWriter.open(Util.getExternalCacheDir(context) + File.separator + name);
    }

    public static void debug(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void log(String tag, String msg) {
        print(Log.VERBOSE, tag, msg);
    }

    public static void info(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    private static void print(int priority, String tag, String msg) {
        if (consoleEnabled || priority >= Log.WARN) {
            Log.println(priority, tag, String.valueOf(msg));
        }
        if (fileEnabled && logToFile) {
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + tag + ": " + msg + "\n";
            fileWriter.write(line.getBytes(StandardCharsets.UTF_8));
        }
    }
}

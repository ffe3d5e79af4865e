package com.quavador;

/**
 * Process-wide switches of the engine layer.
 */
public final class EngineConfig {

    /** Uncaught exceptions are logged as errors, not warnings. */
    public static boolean DUMP_CRASH_LOG = false;

    /** Default of AIEngineConfig's profiling switch. */
    public static boolean EXTERNAL_BUILD_LAYOUT = false;

    /** Audio frame size handed to the engine. */
    public static int FRAME_SIZE = 16;

    /** "type" of the echo (recorded wave) params. */
    public static int WAVE_TYPE = 0;

    public static boolean consoleEnabled = false;
    public static boolean fileEnabled = false;

    /**
     * Echo-cancellation mode set by AIConstant.setEchoEnable (2 on, 0 off). Any nonzero value
     * makes SpeechConfig.isOnline true, so audio goes to the engine's echo instead of feed.
     */
    public static int onlineMode = 0;

    /** Echo frame size: 12 with echo on, 16 off. */
    public static int echoFrameSize = 16;

    private EngineConfig() {
    }
}

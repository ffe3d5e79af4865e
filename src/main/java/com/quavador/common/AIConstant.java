/*
 * Holds SDK-wide constants plus a few mutable static settings. The static methods write to this
 * class's fields and also to the static fields of EngineConfig and AILog, so each call affects the
 * whole process and a later call overrides an earlier one. Parameter classes such as
 * LocalTtsParams and LocalWakeupAsrParams read the TTS language codes, the RT_MODE values and
 * MAX_NBEST_VALUE from here.
 */
package com.quavador.common;

import com.quavador.EngineConfig;

public class AIConstant {
    public static final String SDK_VERSION = "1.9.6.0";
    public static final String AISERVER_PACKAGE = "com.quavador.aiserver";
    public static final String ACTION_VOICE_INPUT = "com.quavador.action.voiceinput";
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    public static final String APK_NICK_NAME = "quavador_aiservice.imy";
    public static final String RES_KEY_COMM = "comm";

    public static final int OPT_SUCCESS = 0;
    public static final int OPT_FAILED = -1;

    /**
     * These four fields are not final, so any caller can reassign them; ECHO_ENABLE and
     * REC_CHANNEL are changed through the setters below.
     */
    public static int AIENGINE_MESSAGE_TYPE_JSON = 1;
    public static int AIENGINE_MESSAGE_TYPE_BIN = 2;
    public static boolean ECHO_ENABLE = false;
    public static int REC_CHANNEL = 1;

    public static final int CN_TTS = 0;
    public static final int EN_TTS = 1;
    public static final int STYLE_DARK = 0;
    public static final int STYLE_LIGHT = 1;
    public static final int SV_MODE_TRAIN = 0;
    public static final int SV_MODE_GENERATE = 1;
    public static final int SV_MODE_DETECT = 2;
    public static final int CUSTOMASR_MODE_GENERATE = 0;
    public static final int CUSTOMASR_MODE_ASR = 1;

    /**
     * LocalWakeupAsrParams maps these modes to env flags: FRAME and VAD both enable frame
     * splitting and differ only in VAD restart.
     */
    public static final int RT_MODE_OFF = 0;//asr
    public static final int RT_MODE_FRAME = 1;//asr
    public static final int RT_MODE_VAD = 2;//asr
    public static final int DEFAULT_NBEST_VALUE = 1;//asr
    public static final int MAX_NBEST_VALUE = 10;//asr

    public static final String SV_FOLDER = "quavador_sv";
    public static final float ASR_ATH = 0.6f;
    public static final float ASR_LTH = 0.4f;
    public static final int WAKEUP_RET_MODE_1 = 1;
    public static final int WAKEUP_RET_MODE_2 = 2;

    /**
     * 设置本地录音状态，是否使用回音消除
     * @param echo false不开启回音消除；true 开启回音消除
     * */
    public static void setEchoEnable(boolean echo) {
        ECHO_ENABLE = echo;
        // Both engine values come from the same flag: true gives onlineMode 2 and echoFrameSize
        // 12, false gives 0 and 16. ECHO_ENABLE has to be assigned above because the next line
        // reads the field rather than the parameter.
        EngineConfig.onlineMode = echo ? 2 : 0;
        EngineConfig.echoFrameSize = ECHO_ENABLE ? 12 : 16;
    }

    /**
     * 从多路麦克风中选中的哪一路录音
     * @param channel 麦克风索引
     * */
    public static void setRecChannel(int channel) {
        // The index is stored as given, with no range check.
        REC_CHANNEL = channel;
    }

    /**
     * 开启输出log 与 接收log
     * */
    public static void openLog() {
        // openLog and closeLog set the same four flags, so whichever one was called last decides
        // the logging state.
        EngineConfig.consoleEnabled = true;
        EngineConfig.fileEnabled = true;

        AILog.consoleEnabled = true;
        AILog.fileEnabled = true;
    }

    /**
     * 关闭输出log 与 接收log
     * */
    public static void closeLog() {
        EngineConfig.consoleEnabled = false;
        EngineConfig.fileEnabled = false;

        AILog.consoleEnabled = false;
        AILog.fileEnabled = false;
    }
}

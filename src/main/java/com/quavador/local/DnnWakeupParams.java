package com.quavador.local;

import com.quavador.JsonUtil;
import com.quavador.speech.SpeechConfig;

import java.util.Arrays;

import org.json.JSONArray;

/**
 * DNN wakeup: the words to wake on and the confidence threshold.
 */
public final class DnnWakeupParams extends SpeechConfig {
    public DnnWakeupParams() {
        setSessionId("native");
        setCoreType("cn.dnn");
        setSessionEnabled(false);
        // Like the other wakeup params: no session and no record time limit.
        setRecordTimeout(0);
        setCoreName("LocalWakeupDnnParams");
    }

    public final void setThreshold(float threshold) {
        JsonUtil.put(params, "threshold", threshold);
    }

    public final void setWords(String[] words) {
        JsonUtil.put(params, "words", new JSONArray(Arrays.asList(words)));
    }
}

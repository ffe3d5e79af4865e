/*
 * Holds text-to-speech engine options and turns them into a JSON string whenever toString is
 * called. The JSON object is rebuilt from the current field values on each call.
 */
package com.quavador.tts;

import android.text.TextUtils;

import com.quavador.AIEngineUtils;

import org.json.JSONObject;

public final class TtsJsonConfig extends AIEngineUtils {
    private boolean enabled = true;
    /**
     * The default of 300 is written to the JSON until setPauseTime changes it.
     */
    private int pauseTime = 300;
    private String resBinPath;
    private JSONObject json;

    public TtsJsonConfig() {
    }

    public final void setEnabled2(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }

    public final void setPauseTime(int pauseTime) {
        this.pauseTime = pauseTime;
    }

    public final void setResBinPath(String resBinPath) {
        this.resBinPath = resBinPath;
    }

    /**
     * resBinPath is added only when it is non-null and non-empty, while pauseTime is always added;
     * enabled never appears in the output.
     */
    private JSONObject buildJson() {
        // Each call replaces the json field with a fresh object, so values from earlier calls do
        // not carry over.
        this.json = new JSONObject();
        if (!TextUtils.isEmpty(this.resBinPath)) {
            putJsonValue(this.json, "resBinPath", this.resBinPath);
        }

        putJsonValue(this.json, "pauseTime", this.pauseTime);
        return this.json;
    }

    @Override
    public final String toString() {
        return this.buildJson().toString();
    }
}

/*
 * Builds the JSON settings for wave recording. Only the wave path can be set; the frame, filter,
 * timing and overlay values keep their defaults. The type and the channel come from shared
 * constants.
 */
package com.quavador.local;

import com.quavador.EngineConfig;
import com.quavador.JsonUtil;
import com.quavador.common.AIConstant;

import org.json.JSONObject;

public final class RecWaveParams {
    private JSONObject params;
    private int frameLen = 512;
    private int backN = 50;
    private int time = 500;
    private int filterLen = 2048;
    private int overlayTime = 2000;
    private String wavePath;

    public RecWaveParams() {
        params = new JSONObject();
    }

    public final void setWavePath(String wavePath) {
        this.wavePath = wavePath;
    }

    /**
     * Rewrites every key on each call and returns the same params object each time rather than a
     * copy.
     */
    public final JSONObject toJson() {
        JsonUtil.put(params, "type", EngineConfig.WAVE_TYPE);
        JsonUtil.put(params, "wavePath", wavePath);
        JsonUtil.put(params, "backN", backN);
        JsonUtil.put(params, "filterLen", filterLen);
        JsonUtil.put(params, "frameLen", frameLen);
        JsonUtil.put(params, "time", time);
        JsonUtil.put(params, "overlayTime", overlayTime);
        JsonUtil.put(params, "recChannel", AIConstant.REC_CHANNEL);
        return params;
    }

    @Override
    public final String toString() {
        return toJson().toString();
    }
}

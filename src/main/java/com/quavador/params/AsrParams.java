/*
 * Recognition parameters that set the core type and aiType for ASR in the constructor. They also
 * add a nested asrParams object, holding the vadEnable and realBack switches, to the JSON built by
 * SpeechParams.
 */
package com.quavador.params;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ASR识别参数类 {@link SpeechParams SpeechParams}.
 *
 */
public final class AsrParams extends SpeechParams {

    // vad enable
    private boolean vadEnable = false;
    private boolean realBack = false;

    public AsrParams() {
        // 设置默认值
        setCoreType("cn.asr.rec");
        setAiType("asr");
    }

    /**
     * 设置识别引擎分割点功能开关
     */
    public final void setVadEnable(boolean vadEnable) {
        this.vadEnable = vadEnable;
    }

    public final void setRealBack(boolean realBack) {
        this.realBack = realBack;
    }

    @Override
    public final JSONObject toJson() {
        // Builds on the parent's object, so audio, aiType, topic, recordId and sessionId are
        // already present before asrParams is added; both flags default to false.
        JSONObject json = super.toJson();
        JSONObject forAsr = new JSONObject();
        try {
            forAsr.put("vadEnable", vadEnable);
            forAsr.put("realBack", realBack);
            json.put("asrParams", forAsr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}

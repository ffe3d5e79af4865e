/*
 * Collects options for local speech synthesis and turns them into the JSON that the engine
 * receives. The defaults are the Mandarin core type "cn.sent.syn", rate 1, margins of 20, volume
 * 50 and realBack 0. The setters store values without checking them. getParams copies the current
 * fields into the inherited params object and then hands off to BaseParams.getParams.
 */
package com.quavador.local;

import com.quavador.JsonUtil;
import com.quavador.common.AIConstant;
import com.quavador.synth.BaseParams;

import org.json.JSONObject;

public final class LocalTtsParams extends BaseParams {
    private float speechRate;//语速
    private String refText;//参考文本
    private int leftMargin = 20;
    private int rightMargin = 20;
    /**
     * Zero means real back is disabled, and any other value enables it, as isRealBackDisabled
     * shows.
     */
    private int realBack = 0;
    private int speechVolume = 50;

    public LocalTtsParams() {
        setSessionId("native");
        setCoreType("cn.sent.syn");
        speechRate = 1f;

        setCoreName("LocalTTSParams");
    }

    public final float getSpeechRate() {
        return this.speechRate;
    }

    public final void setSpeechRate(float speechRate) {
        this.speechRate = speechRate;
    }

    public final void setRealBack(int realBack) {
        this.realBack = realBack;
    }

    @Override
    public final boolean isRealBackDisabled() {
        return this.realBack == 0;
    }

    public final void setSpeechVolume(int speechVolume) {
        this.speechVolume = speechVolume;
    }

    @Override
    public final String getRefText() {
        return refText;
    }

    @Override
    public final void setRefText(String refText) {
        this.refText = refText;
    }

    public final void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public final void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    public final int getRightMargin() {
        return this.rightMargin;
    }

    public final int getLeftMargin() {
        return leftMargin;
    }

    /**
     * Any code other than EN_TTS falls back to the Chinese core type. For example, 1 selects
     * "en.syn", while 0 or 5 select "cn.sent.syn".
     */
    public final void setLanguage(int language) {
        switch (language) {
            case AIConstant.CN_TTS:
                setCoreType("cn.sent.syn");
                break;
            case AIConstant.EN_TTS:
                setCoreType("en.syn");
                break;
            default:
                setCoreType("cn.sent.syn");
                break;
        }
    }

    @Override
    public final String getAudioType() {
        // The format is fixed whatever the other settings are.
        return "wav";
    }

    @Override
    public final JSONObject getParams() {
        // Every call writes all six fields again under the same keys, so values changed through
        // the setters since the last call replace the earlier ones.
        JsonUtil.put(params, "speechRate", speechRate);
        JsonUtil.put(params, "refText", refText);
        JsonUtil.put(params, "leftMargin", leftMargin);
        JsonUtil.put(params, "rightMargin", rightMargin);
        JsonUtil.put(params, "realBack", realBack);
        JsonUtil.put(params, "speechVolume", speechVolume);

        return super.getParams();
    }
}

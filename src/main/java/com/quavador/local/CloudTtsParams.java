/*
 * Holds cloud text-to-speech settings on top of BaseParams. The constructor sets mp3 audio, the
 * "cloud" session, the Chinese core type, a raw codec and a core name. Setters only store fields,
 * and getParams copies rate, text, margins and volume into params on each call before returning
 * super.getParams. setLanguage swaps the core type between the Chinese and English engines.
 */
package com.quavador.local;

import com.quavador.JsonUtil;
import com.quavador.common.AIConstant;
import com.quavador.synth.BaseParams;

import org.json.JSONObject;

/**
 * 云端TTS
 *
 */
public final class CloudTtsParams extends BaseParams {

    /**
     * These fields reach params only in getParams, which rewrites them on every call.
     */
    private float speechRate = 1f;
    private int leftMargin = 5;
    private int rightMargin = 5;
    private int speechVolume = 90;
    private String refText;

    public CloudTtsParams() {
        // Defaults to mp3 audio and Chinese synthesis.
        setAudioType("mp3");
        setSessionId("cloud");
        setCoreType("cn.sent.syn");
        setAudioCodec("raw");
        setCoreName("CloudTTSParams");
    }

    /**
     * No range check: 1.5f is stored as is and sent as speechRate 1.5 on the next getParams.
     */
    public final void setSpeechRate(float speechRate) {
        this.speechRate = speechRate;
    }

    public final void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public final void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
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

    /**
     * 设置合成语言
     *
     * @param language 0 中文；1 英文
     */
    public final void setLanguage(int language) {
        // Unknown values fall back to Chinese, the same as 0.
        switch (language) {
            case AIConstant.CN_TTS:
                // Same core type the constructor sets, so choosing Chinese after English restores
                // the default.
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
    public final void setVersion(String version) {
        super.setVersion(version);
    }

    @Override
    public final String getAudioType() {
        return super.getAudioType();
    }

    @Override
    public final boolean isOnline() {
        return false;
    }

    /**
     * Every call overwrites all five keys, so a setter call made between two getParams calls shows
     * up in the second result.
     */
    @Override
    public final JSONObject getParams() {
        JsonUtil.put(params, "speechRate", speechRate);
        JsonUtil.put(params, "refText", refText);
        JsonUtil.put(params, "leftMargin", leftMargin);
        JsonUtil.put(params, "rightMargin", rightMargin);
        JsonUtil.put(params, "speechVolume", speechVolume);
        return super.getParams();
    }
}

/*
 * Collects speech synthesis request parameters as strings and builds the request address from them
 * in toString. Each field starts with a default until its setter replaces it. useSSML and realBack
 * have no setters, so they always stay "1".
 */
package com.quavador.tts;

import android.text.TextUtils;

import java.io.File;

public final class TtsParams {
    private String speaker = "zhilingf";
    /**
     * Speed and volume are kept as strings and copied into the query text unchanged.
     */
    private String speed = "1";
    private String volume = "50";
    private String useSSML = "1";
    /**
     * extra and savePath are read through their getters but are never added to the query built by
     * toString.
     */
    private String extra = "";
    private String realBack = "1";
    private String savePath = "";
    private String baseUrl = "https://s.dui.ai/tts/v1";

    public TtsParams() {
    }

    public final String getSavePath() {
        // A trailing separator is added only when the path is non-empty and lacks one, so "out"
        // becomes "out/" on Unix, while "" is returned unchanged.
        if (!this.savePath.endsWith(File.separator) && !TextUtils.isEmpty(this.savePath)) {
            return this.savePath + File.separator;
        } else {
            return this.savePath;
        }
    }

    public final void setSavePath(String savePath) {
        // The path is stored exactly as given; the separator is only appended when getSavePath
        // reads it.
        this.savePath = savePath;
    }

    public final String getSpeaker() {
        return this.speaker;
    }

    public final void setSpeaker(String speaker) {
        this.speaker = speaker;
    }

    public final String getSpeed() {
        return this.speed;
    }

    public final void setSpeed(String speed) {
        this.speed = speed;
    }

    public final String getVolume() {
        return this.volume;
    }

    public final void setVolume(String volume) {
        this.volume = volume;
    }

    /**
     * Sets the synthesis service URL the request is posted to.
     */
    public final void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public final String getExtra() {
        return this.extra;
    }

    public final void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public final String toString() {
        // Values are joined as-is. With the defaults, the text after baseUrl is
        // ?speaker=zhilingf&speed=1&volume=50&useSSML=1&realBack=1.
        return this.baseUrl + "?speaker=" + this.speaker + "&speed=" + this.speed + "&volume=" + this.volume + "&useSSML=" + this.useSSML + "&realBack=" + this.realBack;
    }
}

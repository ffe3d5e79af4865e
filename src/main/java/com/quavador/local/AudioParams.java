/*
 * Keeps audio format settings in a JSON object that each setter writes at once, plus fields for
 * values that have getters. The constructor seeds one channel, wav, two sample bytes, 16 kHz and a
 * 100 ms packet. Type and rate go through their setters so each field and its JSON key agree.
 * Quality and compression live only in the JSON, and toString prints the JSON.
 */
package com.quavador.local;

import android.media.AudioFormat;

import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.JsonUtil;

import org.json.JSONObject;

/**
 * Defaults: mono, wav, 2 bytes per sample, 16 kHz, 100 ms packets.
 */
public final class AudioParams {
    public final static int DEFAULT_FRAME_SIZE = EngineConfig.FRAME_SIZE;
    public final static int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private JSONObject params;
    /**
     * packetMs is never written to params; it is only read back through getPacketMs.
     */
    private int packetMs;
    private AISampleRate sampleRate;
    private String audioType;

    public AudioParams() {
        params = new JSONObject();
        JsonUtil.put(params, "channel", 1);
        // Calls the setter rather than putting the key directly, so the audioType field and the
        // "audioType" key start equal.
        setAudioType("wav");
        JsonUtil.put(params, "sampleBytes", 2);
        setSampleRate(AISampleRate.SAMPLE_RATE_16K);
        packetMs = 100;
    }

    public final void setAudioType(String audioType) {
        this.audioType = audioType;
        JsonUtil.put(params, "audioType", audioType);
    }

    public final String getAudioType() {
        return audioType;
    }

    /**
     * Quality has no field or getter; it is kept only in params.
     */
    public final void setQuality(int quality) {
        JsonUtil.put(params, "quality", quality);
    }

    public final void setCompress(String compress) {
        JsonUtil.put(params, "compress", compress);
    }

    public final void setSampleRate(AISampleRate rate) {
        this.sampleRate = rate;
        // rate must not be null; getValue is called on it.
        JsonUtil.put(params, "sampleRate", rate.getValue());
    }

    public final AISampleRate getSampleRate() {
        return sampleRate;
    }

    public final void setPacketMs(int packetMs) {
        this.packetMs = packetMs;
    }

    public final int getPacketMs() {
        return packetMs;
    }

    /**
     * Returns the object itself, not a copy, so later setter calls show up in it and a caller's
     * edits change this config.
     */
    public final JSONObject getParams() {
        return params;
    }

    @Override
    public final String toString() {
        return params.toString();
    }

}

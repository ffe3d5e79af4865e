/*
 * Holds the recording format as a JSON object filled once in the constructor: mono, 2-byte
 * samples, ogg type with speex compression, and a 16 kHz rate that is also kept as an enum for
 * getSampleRate.
 */
package com.quavador.params;

import com.quavador.AIEngineUtils;
import com.quavador.AISampleRate;

import org.json.JSONObject;

/**
 * 录音参数类 Audio参数配置及实体类.
 *
 */
public final class AudioParams {

    private JSONObject params = new JSONObject();
    private AISampleRate sampleRate;
    /**
     * Nothing in this class changes it, so getChunkSize always returns 100.
     */
    private int chunkSize = 100;

    /**
     * 设置默认录音参数
     */
    public AudioParams() {
        final int chan = 1;
        final String audioType = "ogg";
        final int sampleBytes = 2;

        AIEngineUtils.putJsonValue(params, "channel", chan);
        AIEngineUtils.putJsonValue(params, "audioType", audioType);
        AIEngineUtils.putJsonValue(params, "sampleBytes", sampleBytes);
        sampleRate = AISampleRate.SAMPLE_RATE_16K;
        AIEngineUtils.putJsonValue(params, "sampleRate", sampleRate.getValue());
        AIEngineUtils.putJsonValue(params, "compress", "speex");
    }

    public final AISampleRate getSampleRate() {
        return sampleRate;
    }

    public final int getChunkSize() {
        return chunkSize;
    }

    /**
     * @return 返回录音json参数
     */
    public final JSONObject toJson() {
        // Returns the field itself, so a caller that edits it changes what later toJson and
        // toString calls report.
        return params;
    }


    @Override
    public final String toString() {
        return params.toString();
    }
}

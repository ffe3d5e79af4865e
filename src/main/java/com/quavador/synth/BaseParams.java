package com.quavador.synth;

import android.media.AudioManager;

import com.quavador.speech.SpeechConfig;

/**
 * Parameters of a synthesis: the text, where its audio is saved and how it is played.
 */
public abstract class BaseParams extends SpeechConfig {
    private String savePath;
    private int streamType = AudioManager.STREAM_MUSIC;

    public abstract String getRefText();

    public abstract void setRefText(String refText);

    public boolean isRealBackDisabled() {
        return false;
    }

    /**
     * The file the synthesized audio is written to, or null for none.
     */
    public final void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public final String getSavePath() {
        return savePath;
    }

    public final void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public final int getStreamType() {
        return streamType;
    }

    /**
     * The playback rate in Hz: the sample rate, so audio plays at its own speed.
     */
    public final int getPlaybackSpeed() {
        return getSampleRate().getValue();
    }
}

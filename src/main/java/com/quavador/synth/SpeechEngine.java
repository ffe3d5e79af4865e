/*
 * Declares what a synthesis engine must support: setup with context, channel count and sample
 * rate; listener and config wiring; voice, speed and volume settings; and playback control from
 * stop through release.
 */
package com.quavador.synth;

import android.content.Context;

import com.quavador.audio.EngineConfig;

public interface SpeechEngine {
    void init(Context context, int channels, int sampleRate);

    void setListener(SpeechListener speechListener);

    void setConfig(EngineConfig engineConfig);

    void setSpeed(int speed);

    void setVolume(float left, float right);

    void setVoice(String path);

    long getDuration();

    void setMuted(boolean isMuted);

    void stop();

    void pause();

    void resume();

    void release();
}

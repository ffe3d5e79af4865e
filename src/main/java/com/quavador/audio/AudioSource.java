/*
 * Describes an audio producer that callbacks register with and unregister from, and reports its
 * sample rate, channel count and bit depth.
 */
package com.quavador.audio;

import com.quavador.AISampleRate;

public interface AudioSource {
    void release();

    long register(AudioCallback audioCallback);

    void unregister(AudioCallback audioCallback);

    AISampleRate getSampleRate();

    int getChannels();

    int getBitDepth();

    boolean isRegistered(AudioCallback audioCallback);
}

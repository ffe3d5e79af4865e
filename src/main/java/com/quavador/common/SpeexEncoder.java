package com.quavador.common;

import com.quavador.AIEngine;

/**
 * Speex encoder over the native speex_encode_* calls of AIEngine. The encoded frames reach the
 * callback given to setCallback; one encoder serves every utterance until release.
 */
public final class SpeexEncoder {

    private final AIEngine engine = new AIEngine();
    private long handle;

    /**
     * Creates the native encoder that hands its frames to the callback.
     */
    public final void setCallback(AIEngine.speex_callback callback) {
        handle = engine.createSpeexEncoder(callback);
    }

    public final int start() {
        return handle == 0 ? -1 : AIEngine.startSpeexEncoder(handle);
    }

    public final int feed(byte[] data) {
        return handle == 0 ? -1 : AIEngine.feedSpeexEncoder(handle, data);
    }

    /**
     * Ends the utterance; the last frames reach the callback before this returns.
     */
    public final int stop() {
        return handle == 0 ? -1 : AIEngine.stopSpeexEncoder(handle);
    }

    /**
     * Deletes the native encoder; the encoder takes no calls afterwards.
     */
    public final void release() {
        if (handle != 0) {
            AIEngine.cancelSpeexEncoder(handle);
            handle = 0;
        }
    }
}

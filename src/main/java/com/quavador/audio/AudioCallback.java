/*
 * Callback that receives audio buffers from a source, plus error and completion signals.
 */
package com.quavador.audio;

import com.quavador.AIError;

public interface AudioCallback {
    void onData(byte[] data, int length);

    void onError(AIError error);

    void onComplete();
}

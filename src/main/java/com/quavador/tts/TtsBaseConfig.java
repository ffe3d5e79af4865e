/*
 * Configuration type with no members of its own, relying entirely on AIEngineUtils.
 */
package com.quavador.tts;

import com.quavador.AIEngineUtils;

public final class TtsBaseConfig extends AIEngineUtils {
    public TtsBaseConfig() {
    }
}

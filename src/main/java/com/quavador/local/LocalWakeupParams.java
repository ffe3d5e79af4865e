/*
 * Preset speech configuration for local wake-up: its constructor fixes the native session id, the
 * cn.wakeup core type and the core name.
 */
package com.quavador.local;

import com.quavador.speech.SpeechConfig;

public final class LocalWakeupParams extends SpeechConfig {
    public LocalWakeupParams() {
        setSessionId("native");
        setCoreType("cn.wakeup");
        setSessionEnabled(false);
        // Sessions off and record timeout 0, like LocalWakeupAsrParams.
        super.setRecordTimeout(0);

        setCoreName("LocalWakeupParams");
    }
}

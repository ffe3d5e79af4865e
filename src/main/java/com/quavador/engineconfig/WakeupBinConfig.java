/*
 * Describes the cn.wakeup bin section. The setters only store fields. toJson copies all four
 * values into params on each call and then lets BaseBinConfig wrap them, so the output reflects
 * the latest settings.
 */
package com.quavador.engineconfig;

import com.quavador.AISampleRate;
import com.quavador.JsonUtil;
import com.quavador.common.AIConstant;

import org.json.JSONObject;

public final class WakeupBinConfig extends BaseBinConfig {
    /**
     * Package-visible, like useWavCache, so WakeupRecConfig can set it directly when it embeds
     * this section.
     */
    int wakeupRetMode;
    private String netBinPath;
    int useWavCache;
    private AISampleRate sampleRate;

    public WakeupBinConfig() {
        setBinName("cn.wakeup");
        wakeupRetMode = AIConstant.WAKEUP_RET_MODE_1;
        useWavCache = 0;
        // Defaults are return mode WAKEUP_RET_MODE_1, wave cache off (0) and the 16K sample rate.
        sampleRate = AISampleRate.SAMPLE_RATE_16K;
    }

    public final void setNetBinPath(String netBinPath) {
        this.netBinPath = netBinPath;
    }

    public final void setWakeupRetMode(int wakeupRetMode) {
        this.wakeupRetMode = wakeupRetMode;
    }

    public final void setSampleRate(AISampleRate sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public final JSONObject toJson() {
        JsonUtil.put(params, "sampleRate", sampleRate.getValue());
        JsonUtil.put(params, "useWavCache", useWavCache);
        JsonUtil.put(params, "wakeupRetMode", wakeupRetMode);
        JsonUtil.put(params, "netBinPath", netBinPath);
        return super.toJson();
    }
}

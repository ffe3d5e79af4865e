/*
 * Builds the cn.asr.rec bin section; both setters write their paths straight into params, which
 * BaseBinConfig.toJson then wraps under that name.
 */
package com.quavador.engineconfig;

import com.quavador.JsonUtil;

public final class AsrRecBinConfig extends BaseBinConfig {

    public AsrRecBinConfig() {
        setBinName("cn.asr.rec");
    }

    public final void setNetBinPath(String netBinPath) {
        JsonUtil.put(params, "netBinPath", netBinPath);
    }

    public final void setCmdNetBinPath(String cmdNetBinPath) {
        JsonUtil.put(params, "cmdNetBinPath", cmdNetBinPath);
    }
}

/*
 * Describes the cn.sds bin section, writing its config path and bin flag into params.
 */
package com.quavador.engineconfig;

import com.quavador.JsonUtil;

public final class SdsBinConfig extends BaseBinConfig {

    public SdsBinConfig() {
        setBinName("cn.sds");
    }

    public final void setCfgPath(String cfgPath) {
        JsonUtil.put(params, "cfgPath", cfgPath);
    }

    /**
     * Stored as 1 or 0 under the lower-case key isbin, not as a JSON boolean.
     */
    public final void setIsBin(boolean isBin) {
        JsonUtil.put(params, "isbin", isBin?1:0);
    }
}

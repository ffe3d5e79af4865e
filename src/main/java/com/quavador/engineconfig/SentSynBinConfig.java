/*
 * Describes the cn.sent.syn bin section, which also carries the resource path under resDirPath.
 */
package com.quavador.engineconfig;

import com.quavador.JsonUtil;

import org.json.JSONObject;

public final class SentSynBinConfig extends BaseBinConfig {

    public SentSynBinConfig() {
        setBinName("cn.sent.syn");
    }

    @Override
    public final JSONObject toJson() {
        JsonUtil.put(params, "resDirPath", getResBinPath());
        return super.toJson();
    }
}

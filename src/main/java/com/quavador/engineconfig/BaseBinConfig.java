/*
 * Base for the engine bin sections. Subclasses fill params, and toJson returns a new object that
 * holds params under the bin name.
 */
package com.quavador.engineconfig;

import android.text.TextUtils;

import com.quavador.JsonUtil;

import org.json.JSONObject;

public class BaseBinConfig {
    private String binName;
    protected JSONObject params = new JSONObject();
    private String resBinPath;

    /**
     * The resource path is added to params only when it is non-empty. Because params itself is
     * changed, the key stays there on later calls.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        if(!TextUtils.isEmpty(resBinPath)) {
            JsonUtil.put(params, "resBinPath", resBinPath);
        }
        JsonUtil.put(json, binName, params);
        return json;
    }

    public final void setResBinPath(String resBinPath) {
        this.resBinPath = resBinPath;
    }

    public final String getResBinPath() {
        return resBinPath;
    }

    public final void setBinName(String binName) {
        this.binName = binName;
    }

}

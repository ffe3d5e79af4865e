/*
 * Base for per-core request settings. Each instance owns a JSON params object that subclasses
 * fill, plus enabled and keep-alive flags that default to true and are only stored here.
 * Subclasses fix the core type and name through protected setters and may override getParams to
 * refresh params before it is returned.
 */
package com.quavador.local;

import com.quavador.JsonUtil;

import org.json.JSONObject;

public abstract class CoreParams {
    protected JSONObject params;
    private boolean enabled = true;
    private boolean keepAlive = true;
    protected String coreName;

    public CoreParams() {
        params = new JSONObject();

    }

    protected final void setCoreType(String coreType) {
        JsonUtil.put(params, "coreType", coreType);
    }
    protected void setVersion(String version) {
        JsonUtil.put(params, "version", version);
    }

    public final void setRes(String res) {
        JsonUtil.put(params, "res", res);
    }

    public final void setEnabled(boolean enabled) {this.enabled = enabled;}

    public final boolean isEnabled() {return enabled;}

    public final boolean isKeepAlive() {return keepAlive;}

    public final void setKeepAlive(boolean keepAlive) {this.keepAlive = keepAlive;}

    protected final void setCoreName(String name) {
        coreName = name;
    }

    public String getCoreName() {
        return coreName;
    }

    public JSONObject getParams() {
        return params;
    }

    /**
     * Goes through getParams, so any override that writes keys into params runs on every toString
     * call and changes params.
     */
    @Override
    public String toString() {
        return getParams().toString();
    }
}

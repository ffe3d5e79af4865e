package com.quavador.local;

import com.quavador.JsonUtil;

import org.json.JSONObject;

/**
 * Session section of the request: which side serves it ("native" or "cloud") and whether the
 * session is on. SpeechConfig merges getParams into the top level of its JSON.
 */
public final class SessionParams {
    private JSONObject params = new JSONObject();
    private String sessionId = "";
    private boolean sessionEnabled = true;

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        JsonUtil.put(params, "sessionId", sessionId);
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final void setSessionEnabled(boolean sessionEnabled) {
        this.sessionEnabled = sessionEnabled;
        JsonUtil.put(params, "sessionEnabled", sessionEnabled ? 1 : 0);
    }

    public final boolean isSessionEnabled() {
        return sessionEnabled;
    }

    public final void setLegacy(boolean legacy) {
        JsonUtil.put(params, "legacy", legacy ? 1 : 0);
    }

    public final JSONObject getParams() {
        return params;
    }
}

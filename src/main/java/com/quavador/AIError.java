package com.quavador;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * An engine or SDK error: a numeric id, its message and the record id of the session it belongs
 * to (may be null).
 */
public class AIError {

    /**
     * Ids of network failures. A mixed engine goes on with the local result for these.
     */
    private static final int ERR_NETWORK = 70911;

    private int errId;
    private String error;
    private String recordId;

    public AIError(int errId, String error) {
        this(errId, error, null);
    }

    public AIError(int errId, String error, String recordId) {
        this.errId = errId;
        this.error = error;
        this.recordId = recordId;
    }

    /**
     * From an engine's error JSON, read as JsonUtil.isError reads it: "errId" and "error" at the
     * top level, or "errId"/"errorId" inside "result" (key case ignored). A message that is not
     * JSON is kept whole as the error text, with id -1.
     */
    public AIError(String json, String recordId) {
        this.errId = -1;
        this.error = json;
        this.recordId = recordId;
        try {
            JSONObject jo = new JSONObject(json);
            JSONObject result = jo.optJSONObject("result");
            JSONObject src = (key(jo, "errId") != null || key(jo, "error") != null || result == null)
                    ? jo : result;
            String id = key(src, "errId") != null ? key(src, "errId") : key(src, "errorId");
            if (id != null) {
                this.errId = src.optInt(id, -1);
            }
            String msg = key(src, "error");
            if (msg != null) {
                this.error = src.optString(msg);
            }
            if (recordId == null) {
                this.recordId = jo.optString("recordId", null);
            }
        } catch (Exception e) {
            // not JSON: the text stays the message
        }
    }

    public AIError(String json) {
        this(json, null);
    }

    /** The key of jo equal to name, case ignored; null if none. */
    private static String key(JSONObject jo, String name) {
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    public final int getErrId() {
        return errId;
    }

    public final String getError() {
        return error;
    }

    public final boolean isNetWorkError() {
        return errId == ERR_NETWORK;
    }

    @Override
    public String toString() {
        return "AIError{errId=" + errId + ", error=" + error + ", recordId=" + recordId + "}";
    }
}

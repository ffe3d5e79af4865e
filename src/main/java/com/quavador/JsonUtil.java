package com.quavador;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSONObject helpers that swallow JSONException, so params can be built without try blocks.
 */
public class JsonUtil {

    public static void put(JSONObject json, String key, Object value) {
        AIEngineUtils.putJsonValue(json, key, value);
    }

    public static void remove(JSONObject json, String key) {
        json.remove(key);
    }

    /**
     * Copies every top-level key of src into dst (replacing keys dst already has).
     */
    public static void merge(JSONObject dst, JSONObject src) {
        if (src == null) {
            return;
        }
        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(dst, key, src.opt(key));
        }
    }

    /**
     * Whether an engine message reports an error (the same check as ErrorResponseChecker).
     */
    public static boolean isError(String json) {
        return ErrorResponseChecker.isErrorResult(json);
    }
}

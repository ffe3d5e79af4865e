package com.quavador.common;

import org.json.JSONObject;

/**
 * Reads the fields of an engine result JSON: eof at the top level, and sem, semantics and conf
 * inside "result". Text that is not JSON reads as empty.
 */
public class JSONResultParser {

    private JSONObject json;
    private JSONObject result;

    public JSONResultParser(String text) {
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            json = new JSONObject();
        }
        result = json.optJSONObject("result");
        if (result == null) {
            result = new JSONObject();
        }
    }

    /** 1 on the session's last result, 0 (or absent) otherwise. */
    public final int getEof() {
        return json.optInt("eof", 0);
    }

    /** Local semantics, result.sem; null when absent. */
    public final JSONObject getSem() {
        return result.optJSONObject("sem");
    }

    /** Cloud semantics, result.semantics; null when absent. */
    public final JSONObject getSemantics() {
        return result.optJSONObject("semantics");
    }

    /** Confidence, result.conf; 0 when absent. */
    public final double getConf() {
        return result.optDouble("conf", 0);
    }
}

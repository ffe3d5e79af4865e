/*
 * Bundles one engine message for listeners. The two bundleResults factories fix type, record id
 * and payload, and the setters let code such as WakeupParser.toResult mark the last message
 * afterwards.
 */
package com.quavador;

import com.quavador.common.AIConstant;
import com.quavador.common.Util;

/**
 * One message of an engine session: JSON text or a binary chunk, and whether it is the last.
 */
public class AIResult {

    /**
     * Public, and also reached through isLast and setLast. It stays false until set, so a result
     * is not last by default.
     */
    public boolean last;
    private int resultType;
    private String recordId;
    private Object resultObject;

    /**
     * A JSON message becomes its UTF-8 text; any other type keeps the bytes.
     */
    public static AIResult bundleResults(int type, String recordId, byte[] data) {
        // For the JSON type the bytes are decoded as UTF-8, so getResultObject returns a String.
        // Any other type returns the same byte array that was passed in.
        Object obj = type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON ? Util.newUTF8String(data) : data;
        return bundle(type, recordId, obj);
    }

    public static AIResult bundleResults(int type, String recordId, String data) {
        return bundle(type, recordId, data);
    }

    private static AIResult bundle(int type, String recordId, Object data) {
        AIResult result = new AIResult();
        result.resultType = type;
        result.recordId = recordId;
        result.resultObject = data;
        return result;
    }

    public final boolean isLast() {
        return last;
    }

    public final void setLast(boolean last) {
        this.last = last;
    }

    public final Object getResultObject() {
        return resultObject;
    }

    public final void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }

    public final int getResultType() {
        return resultType;
    }

    public final void setResultType(int resultType) {
        this.resultType = resultType;
    }

    @Override
    public String toString() {
        return "AIResult{recordId=" + recordId + ", type=" + resultType + ", last=" + last
                + ", result=" + resultObject + "}";
    }
}

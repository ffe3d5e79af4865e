/*
 * Holds the local dialog settings for core type cn.sds, disabled by default. The setters store
 * fields, and getParams writes those fields into params on each call. clone returns a copy of the
 * object.
 */
package com.quavador.local;

import com.quavador.JsonUtil;
import com.quavador.speech.SpeechConfig;

import org.json.JSONObject;

/**
 * 本地意图识别
 */
public final class LocalDialogParams extends SpeechConfig implements Cloneable {
    private JSONObject data;
    private boolean reset = false;
    private int msgId;

    public LocalDialogParams() {
        setCoreType("cn.sds");
        setSessionId("native");
        setCoreName("LocalDialogParams");
        //默认不开启
        setEnabled(false);
    }

    /**
     * 重置会话
     */
    public final void setReset(boolean reset) {
        this.reset = reset;
    }

    /**
     * 本地对话资源
     */
    public final void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * 设置msgID
     *
     * @param msgId 默认0
     */
    public final void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    @Override
    public final JSONObject getParams() {
        // reset is sent as 1 only while it is set. Otherwise the key left from an earlier call is
        // removed.
        if (reset) {
            JsonUtil.put(params, "reset", 1);
        } else {
            JsonUtil.remove(params, "reset");
        }
        JsonUtil.put(params, "msgID", msgId);
        JsonUtil.put(params, "data", data);
        return super.getParams();
    }

    @Override
    public final Object clone() {
        LocalDialogParams o = null;
        try {
            o = (LocalDialogParams) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}

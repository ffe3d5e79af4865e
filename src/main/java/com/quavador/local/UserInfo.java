/*
 * Collects user and device identification into a JSON object that getParams returns. The user id
 * is kept both in a field and in params; the device id and device info go only into params.
 */
package com.quavador.local;

import com.quavador.JsonUtil;

import org.json.JSONObject;

/**
 * 用户信息设置
 */
public final class UserInfo {
    private JSONObject params;
    private String userId;

    public UserInfo() {
        params = new JSONObject();
    }

    /**
     * 设置用户Id
     */
    public final void setUserId(String userId) {
        this.userId = userId;
        JsonUtil.put(params, "userId", userId);
    }

    /**
     * 获取userId
     */
    public final String getUserId() {
        return userId;
    }

    /**
     * 设置设备Id
     */
    public final void setDeviceId(String deviceId) {
        JsonUtil.put(params, "deviceId", deviceId);
    }

    /**
     * 设置设备信息
     */
    public final void setDeviceInfo(JSONObject deviceInfo) {
        JsonUtil.put(params, "deviceInfo", deviceInfo);
    }

    /**
     * 获取参数
     */
    public final JSONObject getParams() {
        return params;
    }

    @Override
    public final String toString() {
        return params.toString();
    }
}

/*
 * Builds the combined cn.wakeuprec section. It nests a wakeup section and an ASR section beside
 * routing lists, upload settings and a cloud server entry. setWakeup and setAsrRec must both be
 * called before toJson, which calls toJson on each child and keeps only the child's inner object.
 * The other setters only store fields, and toJson writes all of them into params on every call
 * before BaseBinConfig wraps the result.
 */
package com.quavador.engineconfig;

import com.quavador.JsonUtil;
import com.quavador.common.AIConstant;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WakeupRecConfig extends BaseBinConfig {
    private WakeupBinConfig wakeup;
    private AsrRecBinConfig asrRec;
    private int coverWakeup = 0;
    private boolean uploadEnable;
    private String cloudServer;
    private int audioLength;
    private String[] nativeList;
    private String[] cloudList;
    private String[] noneList;

    public WakeupRecConfig() {
        setBinName("cn.wakeuprec");
    }

    /**
     * This changes the passed object itself: it forces return mode WAKEUP_RET_MODE_1 and turns the
     * wave cache on (1). Calling setWakeupRetMode on that object later overrides the mode again. A
     * null argument throws NullPointerException.
     */
    public final void setWakeup(WakeupBinConfig wakeup) {
        this.wakeup = wakeup;
        wakeup.wakeupRetMode = AIConstant.WAKEUP_RET_MODE_1;
        wakeup.useWavCache = 1;
    }

    public final void setAsrRec(AsrRecBinConfig asrRec) {
        this.asrRec = asrRec;
    }

    public final void setCoverWakeup(int coverWakeup) {
        this.coverWakeup = coverWakeup;
    }

    public final void setNativeList(String[] nativeList) {
        this.nativeList = nativeList;
    }

    public final void setCloudList(String[] cloudList) {
        this.cloudList = cloudList;
    }

    public final void setNoneList(String[] noneList) {
        this.noneList = noneList;
    }

    public final void setCloudServer(String cloudServer) {
        this.cloudServer = cloudServer;
    }

    public final void setUploadEnable(boolean uploadEnable) {
        this.uploadEnable = uploadEnable;
    }

    public final void setAudioLength(int audioLength) {
        this.audioLength = audioLength;
    }

    /**
     * All three keys are always written, and a null or empty list becomes an empty array. Example:
     * nativeList {"a"} with the other two lists null gives native ["a"], cloud [] and none [].
     */
    private JSONObject toRecWayJson() {
        JSONObject json = new JSONObject();

        JSONArray nativeObj = new JSONArray();
        if(nativeList != null && nativeList.length > 0) {
            for (String str : nativeList) {
                nativeObj.put(str);
            }
        }
        JSONArray cloudObj = new JSONArray();
        JsonUtil.put(json, "native", nativeObj);

        if(cloudList != null && cloudList.length > 0) {
            for (String str : cloudList) {
                cloudObj.put(str);
            }
        }
        JsonUtil.put(json, "cloud", cloudObj);

        JSONArray noneObj = new JSONArray();
        if(noneList != null && noneList.length > 0) {
            for (String str : noneList) {
                noneObj.put(str);
            }
        }
        JsonUtil.put(json, "none", noneObj);

        return json;
    }

    private JSONObject toCloudJson() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "server", cloudServer);
        return json;
    }

    @Override
    public final JSONObject toJson() {
        // Each child's toJson returns {name: params}. optJSONObject takes out the inner object, so
        // it is nested under the same name here without a second wrapper.
        JsonUtil.put(params, "cn.wakeup", wakeup.toJson().optJSONObject("cn.wakeup"));
        JsonUtil.put(params, "cn.asr.rec", asrRec.toJson().optJSONObject("cn.asr.rec"));
        JsonUtil.put(params, "cover_wakeup", coverWakeup);
        JsonUtil.put(params, "recWay", toRecWayJson());
        // The boolean is sent as 1 or 0.
        JsonUtil.put(params, "uploadEnable", uploadEnable?1:0);
        JsonUtil.put(params, "audioLength", audioLength);
        // Sent as an object that holds only the server value.
        JsonUtil.put(params, "cloud", toCloudJson());
        return super.toJson();
    }
}

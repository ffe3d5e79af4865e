/*
 * Collects options for a combined wake-up and recognition session: core type "cn.wakeuprec",
 * session disabled and record timeout 0. The setters only store values. getParams then adds three
 * entries to the inherited params: pause_interval, a "cn.asr.rec" object whose "env" string packs
 * recognizer flags as key=value; pairs, and a "cloud" object holding the cloud core type and
 * resource. Values that are out of range or unset are dropped while the env string is built, not
 * when they are set.
 */
package com.quavador.local;

import com.quavador.AISampleRate;
import com.quavador.JsonUtil;
import com.quavador.common.AIConstant;
import com.quavador.speech.SpeechConfig;

import org.json.JSONObject;

public final class LocalWakeupAsrParams extends SpeechConfig {

    private int frameSplitMode = AIConstant.RT_MODE_OFF;//是否声音实时送识别，0:否, 1: 分段返回, 2: vad返回
    private int nbest = 0;//返回识别结果的候选个数
    private boolean useXbnfRec = false;//是否进行语法识别
    private boolean useConfDnn = true;//是否返回评分
    private boolean useForceout = true;//是否强制输出结果
    private boolean usePinyin = false;//是否返回拼音
    /**
     * A negative value works as "unset": the default of -1 leaves the key out, while 0 is still
     * sent.
     */
    private float confirmScore = -1f;//接受分数，小于0时不设置
    private float cancelScore = -1f;//拒绝分数，小于0时不设置
    private int pauseInterval;//vad切割语音的静音时长门限
    private String res = AIConstant.RES_KEY_COMM;//云端资源
    /**
     * This field is separate from the inherited core type ("cn.wakeuprec") and goes only into the
     * cloud object.
     */
    private String coreType = "cn.dlg.ita";//指定云端语种

    public LocalWakeupAsrParams() {
        setSessionId("native");
        setCoreType("cn.wakeuprec");
        setSessionEnabled(false);
        setRecordTimeout(0);

        setCoreName("LocalWakeupLocalASRParams");
    }

    @Override
    public final void setSampleRate(AISampleRate sampleRate) {
        super.setSampleRate(sampleRate);
    }

    public final void setNbest(int nbest) {
        this.nbest = nbest;
    }

    public final void setUseXbnfRec(boolean useXbnfRec) {
        this.useXbnfRec = useXbnfRec;
    }

    public final void setUseConfDnn(boolean useConfDnn) {
        this.useConfDnn = useConfDnn;
    }

    public final void setCancelScore(float cancelScore) {
        this.cancelScore = cancelScore;
    }

    public final void setConfirmScore(float confirmScore) {
        this.confirmScore = confirmScore;
    }

    public final void setUseForceout(boolean useForceout) {
        this.useForceout = useForceout;
    }

    /**
     * @param coreType 云端引擎语种，不设置默认用cn.dlg.ita
     */
    public final void setCoreType2(String coreType) {
        this.coreType = coreType;
    }

    public final void setRes2(String res) {
        this.res = res;
    }

    /**
     * @param frameSplitMode 是否是实时送识别 AIConstant.RT_MODE_OFF/RT_MODE_FRAME/RT_MODE_VAD
     */
    public final void setFrameSplitMode(int frameSplitMode) {
        this.frameSplitMode = frameSplitMode;
    }

    /**
     * @param pauseInterval vad切割静音时长
     */
    public final void setPauseInterval(int pauseInterval) {
        this.pauseInterval = pauseInterval;
    }

    public final void setUsePinyin(boolean usePinyin) {
        this.usePinyin = usePinyin;
    }

    private JSONObject buildEnvParams() {
        JSONObject rec = new JSONObject();
        StringBuilder env = new StringBuilder();

        // nbest is sent only when it lies between 1 and MAX_NBEST_VALUE. For example, 3 adds
        // "nbest=3;", while 0 (the default) or 11 add nothing.
        if (nbest > 0 && nbest <= AIConstant.MAX_NBEST_VALUE) {
            env.append("nbest=" + nbest + ";");
        }
        // Booleans are encoded as 1 or 0.
        env.append("use_xbnf_rec=" + (useXbnfRec ? 1 : 0) + ";");
        env.append("use_conf_dnn=" + (useConfDnn ? 1 : 0) + ";");

        // A mode other than FRAME or VAD adds nothing, the same as RT_MODE_OFF.
        if (frameSplitMode != AIConstant.RT_MODE_OFF) {
            if (frameSplitMode == AIConstant.RT_MODE_FRAME) {
                env.append("use_frame_split= 1;");
                env.append("use_vad_restart= 0;");
            } else if (frameSplitMode == AIConstant.RT_MODE_VAD) {
                env.append("use_frame_split= 1;");
                env.append("use_vad_restart= 1;");
            }
        }
        // For example, a confirmScore of 0.6 adds "confirm_score=0.6;".
        if (confirmScore >= 0f) {
            env.append("confirm_score=" + confirmScore + ";");
        }
        if (cancelScore >= 0f) {
            env.append("cancel_score=" + cancelScore + ";");
        }

        // With all defaults, the finished env string is
        // "use_xbnf_rec=0;use_conf_dnn=1;use_pinyin=0;use_forceout=1;".
        env.append("use_pinyin=" + (usePinyin ? 1 : 0) + ";");
        env.append("use_forceout=" + (useForceout ? 1 : 0) + ";");
        JsonUtil.put(rec, "env", env.toString());
        return rec;
    }

    /**
     * Unless changed through setCoreType2 or setRes2, this gives coreType "cn.dlg.ita" and res
     * "comm".
     */
    private JSONObject buildCloudParams() {
        JSONObject cloud = new JSONObject();
        JsonUtil.put(cloud, "coreType", coreType);
        JsonUtil.put(cloud, "res", res);
        return cloud;
    }

    @Override
    public final JSONObject getParams() {
        // Each call builds fresh rec and cloud objects and overwrites the earlier entries.
        // pauseInterval is 0 if it was never set.
        JsonUtil.put(params, "pause_interval", pauseInterval);
        JsonUtil.put(params, "cn.asr.rec", buildEnvParams());
        JsonUtil.put(params, "cloud", buildCloudParams());
        return super.getParams();
    }
}

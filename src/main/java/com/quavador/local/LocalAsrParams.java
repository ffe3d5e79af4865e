/*
 * Holds the local recognition settings, sent with core type cn.asr.rec and session id native. Some
 * setters (hyps, beam, grammar record id, context id, slot names and contents, resource name)
 * write straight into params. The rest store fields, and getParams turns those fields into one
 * semicolon-separated env string on each call.
 */
package com.quavador.local;

import com.quavador.JsonUtil;
import com.quavador.common.AIConstant;
import com.quavador.speech.SpeechConfig;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * 本地识别设置
 *
 */
public final class LocalAsrParams extends SpeechConfig {
    private int vadRestartMode = 0;
    private int nbest = 0;
    private boolean useXbnfRec = false;
    private boolean useConfDnn = true;
    private boolean usePinyin = false;
    private boolean useForceOut = true;
    /**
     * A negative score, such as the default -1, is left out of env; 0 and above are sent.
     */
    private float confirmScore = -1f;
    private float cancelScore = -1f;
    private boolean disableComm = false;

    public LocalAsrParams() {
        super();
        setSessionId("native");
        setCoreType("cn.asr.rec");
        setCoreName("LocalASRParams");
    }

    /**
     * 设置多候选个数
     *
     * @param nbest 取值范围[1,10]
     */
    public final void setNbest(int nbest) {
        this.nbest = nbest;
    }

    /**
     * use_xbnf_rec为0表示  通用连续识别，为1 表示 语法识别语法，默认为0即连续识别
     */
    public final void setUseXbnfRec(boolean useXbnfRec) {
        this.useXbnfRec = useXbnfRec;
    }

    /**
     * 是否开启置信度模型
     */
    public final void setUseConfDnn(boolean useConfDnn) {
        this.useConfDnn = useConfDnn;
    }

    /**
     * 识别结果带拼音 默认为0 不带
     */
    public final void setUsePinyin(boolean usePinyin) {
        this.usePinyin = usePinyin;
    }

    /**
     * 几路识别
     *
     * @param hyps 几路识别
     */
    public final void setHyps(int hyps) {
        JsonUtil.put(params, "hyps", hyps);
    }

    /**
     * 设置beam
     */
    public final void setBeam(int beam) {
        JsonUtil.put(params, "beam", beam);
    }

    /**
     * 设置语法识别的recordId
     */
    public final void setGrammarRecordId(String grammarRecordId) {
        JsonUtil.put(params, "grammarRecordId", grammarRecordId);
    }

    /**
     * 设置对应语法的contextId
     */
    public final void setContextId(String contextId) {
        JsonUtil.put(params, "contextId", contextId);
    }

    /**
     * 语法识别插槽名
     */
    public final void setSlotName(String[] slotName) {
        // slotName must not be null, because Arrays.asList on a null array throws
        // NullPointerException. The elements keep their order in the JSON array.
        JsonUtil.put(params, "slotName", new JSONArray(Arrays.asList(slotName)));
    }

    /**
     * 语法识别插槽内容
     */
    public final void setSlotContent(String[] slotContent) {
        // The same rule as setSlotName applies: the array must not be null, and its order is kept.
        JsonUtil.put(params, "slotContent", new JSONArray(Arrays.asList(slotContent)));
    }

    /**
     * 资源名称
     */
    public final void setResName(String resName) {
        JsonUtil.put(params, "resName", resName);
    }

    /**
     * 设置cancel_score，小于0时不设置
     *
     * @param cancelScore 默认为-1
     */
    public final void setCancelScore(float cancelScore) {
        this.cancelScore = cancelScore;
    }

    /**
     * 设置confirm_score，小于0时不设置
     *
     * @param confirmScore 默认为-1
     */
    public final void setConfirmScore(float confirmScore) {
        this.confirmScore = confirmScore;
    }

    /**
     * 是否开启use_forceout，默认为true
     */
    public final void setUseForceOut(boolean useForceOut) {
        this.useForceOut = useForceOut;
    }

    /**
     * 设置VAD模式
     *
     * @param vadRestartMode 取值为[0,1,2]
     */
    public final void setVadRestartMode(int vadRestartMode) {
        this.vadRestartMode = vadRestartMode;
    }

    /**
     * 获取VAD模式
     *
     * @return 返回Vad的模式
     */
    public final int getVadRestartMode() {
        return this.vadRestartMode;
    }

    /**
     * Alias that sets the same field as setVadRestartMode.
     */
    public final void setRTMode(int rtMode) { setVadRestartMode(rtMode); }

    public final void setDisableComm(boolean disableComm) {
        this.disableComm = disableComm;
    }

    @Override
    public final JSONObject getParams() {
        StringBuilder sb = new StringBuilder();
        // Values from 1 to MAX_NBEST_VALUE are sent, unlike the cloud params, where 1 is also left
        // out. The default 0 and out-of-range values add nothing. Example: 5 gives nbest=5;.
        if (nbest > 0 && nbest <= AIConstant.MAX_NBEST_VALUE) {
            sb.append("nbest=" + nbest + ";");
        }
        sb.append("use_xbnf_rec=" + (useXbnfRec ? 1 : 0) + ";");
        sb.append("use_conf_dnn=" + (useConfDnn ? 1 : 0) + ";");
        // Mode 1 adds frame splitting without VAD restart and mode 2 adds both. 0 and any other
        // value add nothing.
        if (vadRestartMode != 0) {
            if (vadRestartMode == 1) {
                sb.append("use_frame_split= 1;");
                sb.append("use_vad_restart= 0;");
            } else if (vadRestartMode == 2) {
                sb.append("use_frame_split= 1;");
                sb.append("use_vad_restart= 1;");
            }
        }

        // The check is >= 0, so a score of 0 is sent. Example: 0.5f gives confirm_score=0.5;.
        if (confirmScore >= 0) {
            sb.append("confirm_score=" + confirmScore + ";");
        }

        if (cancelScore >= 0) {
            sb.append("cancel_score=" + cancelScore + ";");
        }

        sb.append("use_forceout=" + (useForceOut ? 1 : 0) + ";");
        sb.append("use_pinyin=" + (usePinyin ? 1 : 0) + ";");
        sb.append("disable_comm=" + (disableComm ? 1 : 0) + ";");


        // env is rebuilt as a whole on each call. With all defaults it is
        // use_xbnf_rec=0;use_conf_dnn=1;use_forceout=1;use_pinyin=0;disable_comm=0;.
        JsonUtil.put(params, "env", sb.toString());
        return super.getParams();
    }

}

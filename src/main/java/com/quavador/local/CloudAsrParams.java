/*
 * Holds the settings for a cloud recognition request. The constructor fixes the core type, session
 * id, resource and core name. The setters mostly store fields, and getParams turns them into the
 * three attach flags plus one semicolon-separated env string before returning the inherited
 * result. Because getParams rewrites these keys on each call, the output follows the latest setter
 * values.
 */
package com.quavador.local;

import android.text.TextUtils;

import com.quavador.JsonUtil;
import com.quavador.common.AIConstant;
import com.quavador.speech.SpeechConfig;

import org.json.JSONObject;

/**
 * 云识别参数
 */
public final class CloudAsrParams extends SpeechConfig {
    private boolean attachRecordId;
    private boolean attachApplicationId;
    private boolean attachAudioUrl;
    private int vadRestartMode = 0;
    private int nbest = 1;
    private boolean useTxtPost = false;
    private String userKey = "";
    private String custom = "";
    private boolean useEmotion = false;
    private boolean useSex = false;
    private boolean useCnConf = false;
    /**
     * Holds the separator text exactly as it is written into env. The default is two quote
     * characters.
     */
    private String recWrdSep = "\"\"";

    public CloudAsrParams() {
        super();
        attachRecordId = true;
        attachApplicationId = true;
        attachAudioUrl = false;
        setSessionEnabled(true);
        setCoreType("cn.asr.rec");
        setSessionId("cloud");
        setAttachAudioUrl(false);
        vadRestartMode = 0;
        setRes("comm");
        setCoreName("CloudASRParams");
    }

    /**
     * 是否附带音频URL
     */
    public final void setAttachAudioUrl(boolean attachAudioUrl) {
        this.attachAudioUrl = attachAudioUrl;
    }

    /**
     * nbest取值范围[1,10]
     */
    public final void setNbest(int nbest) {
        this.nbest = nbest;
    }

    /**
     * 设置wrdSep参数，接受"\"\""，和"divied by space"字符串，前者表示
     * 直接连接词，后者表示每个单字中间以空格连接。
     */
    public final void setRecWrdSep(String value) {
        // Only these two inputs are recognized. Any other value, null included, leaves the
        // previous separator unchanged. The space option is stored as a quoted single space.
        if (TextUtils.equals(value, "divied by space")) {
            this.recWrdSep = "\" \"";
        } else if (TextUtils.equals(value, "\"\"")) {
            this.recWrdSep = "\"\"";
        }
    }

    /**
     * 是否使用口语化识别
     */
    public final void setUseTxtPost(boolean useTxtPost) {
        this.useTxtPost = useTxtPost;
    }

    /**
     * 用户key
     */
    public final void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * 设置VAD模式
     *
     * @param vadRestartMode 取值为[0,1,2]
     *                       0表示云端VAD
     *                       1表示本地前端VAD
     *                       2表示本地前端VAD重启
     */
    public final void setVadRestartMode(int vadRestartMode) {
        this.vadRestartMode = vadRestartMode;
    }

    /**
     * 云端高级自定义参数
     */
    public final void setCustom(String custom) {
        this.custom = custom;
    }

    /**
     * 是否需要情感信息
     */
    public final void setUseEmotion(boolean useEmotion) {
        this.useEmotion = useEmotion;
    }

    /**
     * 是否需要性别信息
     */
    public final void setUseSex(boolean useSex) {
        this.useSex = useSex;
    }

    /**
     * 是否需要置信度
     */
    public final void setUseCnConf(boolean useCnConf) {
        this.useCnConf = useCnConf;
    }

    /**
     * Delegates unchanged; the override makes the setter public and final on this class.
     */
    @Override
    public final void setVersion(String version) {
        super.setVersion(version);
    }

    @Override
    public final JSONObject getParams() {
        // The booleans are sent as 1 or 0.
        JsonUtil.put(params, "attachAudioUrl", attachAudioUrl ? 1 : 0);
        JsonUtil.put(params, "attachApplicationId", attachApplicationId ? 1 : 0);
        JsonUtil.put(params, "attachRecordId", attachRecordId ? 1 : 0);

        StringBuilder sb = new StringBuilder();
        // setNbest stores its value unchecked, and only values from 2 up to MAX_NBEST_VALUE are
        // sent. The default 1 or an out-of-range value adds nothing. Example: 3 gives nbest=3;.
        if (nbest > 1 && nbest <= AIConstant.MAX_NBEST_VALUE) {
            sb.append("nbest=" + nbest + ";");
        }
        // These five flags are written on every call, whatever their values. With all defaults and
        // no app key or extras, env is
        // use_txtpost=0;use_emotion=0;use_sex=0;rec_wrd_sep="";use_cn_conf=0;.
        sb.append("use_txtpost=" + (useTxtPost ? 1 : 0) + ";");
        sb.append("use_emotion=" + (useEmotion ? 1 : 0) + ";");
        sb.append("use_sex=" + (useSex ? 1 : 0) + ";");
        sb.append("rec_wrd_sep=" + recWrdSep + ";");
        sb.append("use_cn_conf=" + (useCnConf ? 1 : 0) + ";");
        // The app key from the base config is sent, quoted, as userid. It and the quoted userkey
        // and custom values that follow are skipped when empty.
        if (!TextUtils.isEmpty(getAppKey())) {
            sb.append("userid=\"" + getAppKey() + "\";");
        }

        if (!TextUtils.isEmpty(userKey)) {
            sb.append("userkey=\"" + userKey + "\";");
        }
        if (!TextUtils.isEmpty(custom)) {
            sb.append("custom=\"" + custom + "\";");
        }
        // Mode 0 adds nothing. Mode 1 turns on frame splitting without VAD restart, mode 2 turns
        // on both, and any other value adds nothing.
        if (vadRestartMode != 0) {
            if (vadRestartMode == 1) {
                sb.append("use_frame_split= 1;");
                sb.append("use_vad_restart= 0;");
            } else if (vadRestartMode == 2) {
                sb.append("use_frame_split= 1;");
                sb.append("use_vad_restart= 1;");
            }
        }
        // env is replaced as a whole on each call, so settings that were cleared drop out.
        JsonUtil.put(params, "env", sb.toString());
        return super.getParams();
    }
}

/*
 * Common speech request settings layered over CoreParams: a default AudioParams, timeouts,
 * identity and connection values, and request tags such as aiType, topic, recordId and sessionId.
 * Only some of these reach the JSON. toJson writes the audio object when enabled, plus the four
 * tags. The timeouts, userId, token, serverUrl, environment and customParams are only exposed
 * through getters. Subclasses extend toJson, and toString follows whatever it returns.
 */
package com.quavador.params;

import com.quavador.AIEngineUtils;
import com.quavador.AISampleRate;

import org.json.JSONObject;

/**
 * AIEngine引擎参数类 主要用于引擎类型和输入安全、录音参数配置、识别结果格式等.
 *
 */
public class SpeechParams extends CoreParams implements Cloneable {

    /**
     * Assigned only in the constructor, so getSampleRate and getChunkSize can always delegate to
     * it.
     */
    private AudioParams audioParams;	// 录音格式
    private int recordTimeout = 60;
    private int waitTimeout = 5000;
    /**
     * Only disableAudio writes this, and nothing sets it back to true, so once cleared the audio
     * key is left out of every later toJson.
     */
    private boolean audioEnabled = true; // 是否开启audio,默认是true

    // 惟一id设置
    private String userId = "";
    private String token = "";
    // 服务端
    private String serverUrl = "wss://s.dui.ai/dm/v1";
    // 采用生产环境
    private String environment = "prod";
    private String aiType = "asr"; // ASR类型

    private String topic = "recorder.stream.start"; // topic


    private String recordId = ""; // 录音id

    private String sessionId = "";
    private String customParams = ""; // 用户自己定义的参数信息

    static {
        SpeechParams.class.getCanonicalName();
    }

    public SpeechParams() {

        /** 设置默认开启录音格式. */
        audioParams = new AudioParams();
    }

    /**
     * 设置录音时间，默认60
     */
    public final void setRecordTimeout(int recordTimeout) {
        this.recordTimeout = recordTimeout;
    }

    /**
     * @return 返回录音时间
     */
    public final int getRecordTimeout() {
        return recordTimeout;
    }

    public final int getWaitTimeout() {
        return waitTimeout;
    }

    /**
     * 设置等待超时时间
     *
     * @param ms 单位：毫秒, 默认是5000
     */
    public final void setWaitTimeout(int ms) {
        this.waitTimeout = ms;
    }

    public final AISampleRate getSampleRate() {
        return audioParams.getSampleRate();
    }

    public final int getChunkSize() {
        return audioParams.getChunkSize();
    }

    /** 禁用录音Audio. */
    public final void disableAudio() {
        this.audioEnabled = false;
    }


    /**
     * 获取推送给引擎的惟一标识
     */
    public final String getUserId() {
        return userId;
    }

    /**
     * 设置推送给引擎的惟一标识
     */
    public final void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 获取token
     */
    public final String getToken() {
        return token;
    }

    /**
     * 设置token
     */
    public final void setToken(String token) {
        this.token = token;
    }

    /**
     * 获取连接的服务器地址
     */
    public final String getServerUrl() {
        return serverUrl;
    }

    /**
     * 设置连接的服务器地址
     */
    public final void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * 获取引擎连接环境
     */
    public final String getEnvironment() {
        return environment;
    }

    /**
     * 设置引擎类型，如 asr
     */
    public final void setAiType(String aiType) {
        this.aiType = aiType;
    }

    /**
     * 设置topic，如 recorder.stream.start
     */
    public final void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * 设置录音ID
     */
    public final void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    /**
     * 设置 session Id
     */
    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    /**
     * 获取自定义参数信息
     */
    public final String getCustomParams() {
        return customParams;
    }
    /**
     * 设置自定义参数信息
     */
    public final void setCustomParams(String customParams) {
        this.customParams = customParams;
    }

    @Override
    public JSONObject toJson() {
        // Starts from a fresh object instead of CoreParams.toJson, so the coreType stored by
        // setCoreType is not in this result.
        JSONObject json = new JSONObject();

        // With defaults the result holds the audio object, aiType asr, topic
        // recorder.stream.start, and empty recordId and sessionId.
        if (audioEnabled) {
            AIEngineUtils.putJsonValue(json, "audio", audioParams.toJson());
        }

        // 针对瑶光显式赋值
        AIEngineUtils.putJsonValue(json, "aiType", aiType);
        AIEngineUtils.putJsonValue(json, "topic", topic);
        AIEngineUtils.putJsonValue(json, "recordId", recordId);
        AIEngineUtils.putJsonValue(json, "sessionId", sessionId);

        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so a clone shares the same AudioParams instance
        // and CoreParams JSON object with the original.
        return super.clone();
    }
}

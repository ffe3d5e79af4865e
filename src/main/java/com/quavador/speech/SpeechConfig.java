/*
 * Holds the settings for one speech session and builds the JSON request from them. Setters write
 * either to fields of this class or to four helper objects (session, audio, echo wave, app) that
 * the constructor creates. Many short methods are aliases that forward to one of these setters or
 * getters. getParams reads the helpers at call time, so setters may be called in any order before
 * it. Online status comes from a static engine setting, not from this object.
 */
package com.quavador.speech;

import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.JsonUtil;
import com.quavador.local.AudioParams;
import com.quavador.local.CoreParams;
import com.quavador.local.RecWaveParams;
import com.quavador.local.SessionParams;
import com.quavador.local.UserInfo;

import org.json.JSONObject;

/**
 * Session request parameters. getParams serializes them into session, audio, echo, app and request
 * sections.
 */
public class SpeechConfig extends CoreParams implements Cloneable {
    /**
     * Static and built from SpeechConfig itself, so a subclass instance still passes this same
     * name to setCoreName.
     */
    private static String className = SpeechConfig.class.getCanonicalName();
    /**
     * Default of 60; the aliases setMaxSpeechTimeS, setMaxSpeechTime and setSpeechTimeout take
     * seconds and store them here unchanged.
     */
    private int recordTimeout = 60;
    /**
     * Default of 5000; the no-speech aliases take milliseconds and store them here unchanged.
     */
    private int waitTimeout = 5000;
    private SessionParams sessionParams;
    private String userId;
    private boolean echoEnabled = false;
    private RecWaveParams echoParams;
    private boolean recording = false;
    private boolean vadEnabled=true;
    private AudioParams audioParams;
    private byte[] audioData;
    private UserInfo appParams;
    private boolean includeAudio=true;
    /**
     * Set by setStopOnWakeupSuccess and read through both isAutoStop and isStopOnVad.
     */
    private boolean autoStop = true;

    public SpeechConfig() {
        // The helpers are created before anything reads them, so getParams and the delegating
        // accessors never meet a null helper.
        sessionParams = new SessionParams();

        appParams = new UserInfo();

        audioParams = new AudioParams();
        echoParams = new RecWaveParams();

        //设置默认appKey
        this.setAppKey("");
        // Records the SpeechConfig name, which getCoreName and getCoreType then return.
        setCoreName(className);
    }

    /**
     * Final, so subclasses cannot change the name the constructor passes to setCoreName.
     */
    @Override
    public final String getCoreName() {
        return coreName;
    }
    public final String getCoreType() { return getCoreName(); }
    public final void setRecordTimeout(int timeOut) {
        this.recordTimeout = timeOut;
    }
    public final int getRecordTimeout() {
        return this.recordTimeout;
    }
    /**
     * These three are pure aliases: whichever is called last decides recordTimeout, with no unit
     * conversion.
     */
    public final void setMaxSpeechTimeS(int seconds) { setRecordTimeout(seconds); }
    public final void setMaxSpeechTime(int seconds) { setRecordTimeout(seconds); }
    public final void setSpeechTimeout(int seconds) { setRecordTimeout(seconds); }


    public final int getWaitTimeout() {
        return waitTimeout;
    }

    public final void setWaitTimeout(int waitTimeout) {
        this.waitTimeout = waitTimeout;
    }
    /**
     * getNoSpeechTimeout and both setNoSpeechTimeout spellings use the same waitTimeout field.
     */
    public final int getNoSpeechTimeout() { return getWaitTimeout(); }
    public final void setNoSpeechTimeout(int ms) { setWaitTimeout(ms); }
    public final void setNoSpeechTimeOut(int ms) { setWaitTimeout(ms); }


    public final void setAudioType(String compress) {
        audioParams.setAudioType(compress);
    }
    public String getAudioType() {
        return audioParams.getAudioType();
    }


    public final String getUserId() {
        return userId;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Depends only on the static EngineConfig.onlineMode. Any nonzero value means online, whatever
     * this instance holds.
     */
    public boolean isOnline() {
        // Only zero counts as offline; for example, values of 2 or -1 both give true.
        if (EngineConfig.onlineMode != 0) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns the online status, not the echoEnabled field; that field is read by isEchoEnabled.
     */
    public final boolean isEchoEnable() { return isOnline(); }

    /**
     * Stores the value as the echo wave path, which getParams writes under "echo" only while
     * includeAudio is true.
     */
    public final void setServerInfo(String recwav) {
        echoParams.setWavePath(recwav);
    }
    public final void setEchoWavePath(String path) { setServerInfo(path); }

    public void setSampleRate(AISampleRate sampleRate) {
        audioParams.setSampleRate(sampleRate);
    }

    public final AISampleRate getSampleRate(){return audioParams.getSampleRate();}

    public final void setSampleBits(int quality) {
        audioParams.setQuality(quality);
    }
    /**
     * Same as setSampleBits: both write the audio quality value.
     */
    public final void setNetworkQuality(int quality) { setSampleBits(quality); }

    public final void setAudioCodec(String codecName) {
        audioParams.setCompress(codecName);
    }

    /**
     * Returns the audio packet length in milliseconds; getIntervalTime, setInterval and
     * setWaitTime reach the same value.
     */
    public final int getAudioChannel() {
        return audioParams.getPacketMs();
    }

    public final void setAudioChannel(int packetMs) {
        audioParams.setPacketMs(packetMs);
    }
    public final int getIntervalTime() { return getAudioChannel(); }
    public final void setInterval(int ms) { setAudioChannel(ms); }
    public final void setWaitTime(int ms) { setAudioChannel(ms); }

    public final void setSessionId(String sessionId) {
        sessionParams.setSessionId(sessionId);
    }

    public final String getSessionId() {
        return sessionParams.getSessionId();
    }
    /**
     * Returns the session id, so it and getSessionId always agree.
     */
    public final String getServerType() { return getSessionId(); }

    public final void setSessionEnabled(boolean sessionEnabled) {
        sessionParams.setSessionEnabled(sessionEnabled);
    }

    public final boolean isSessionEnabled() { return sessionParams.isSessionEnabled();}
    /**
     * Returns the session-enabled flag and reads no timeout setting.
     */
    public final boolean isNoSpeechTimeoutEnable() { return isSessionEnabled(); }

    @Deprecated
    public final void setSessionLegacy(boolean isLegacy) {
        sessionParams.setLegacy(isLegacy);
    }

    /**
     * The app key is stored as the app section's user id and read back by getAppKey.
     */
    public final void setAppKey(String appKey) {
        appParams.setUserId(appKey);
    }
    public final void setAppName(String appName) {
        appParams.setDeviceId(appName);
    }
    public final void setAppExtra(JSONObject obj) {
        appParams.setDeviceInfo(obj);
    }
    public final void setDeviceInfo(JSONObject obj) { setAppExtra(obj); }

    public final String getAppKey() {
        return appParams.getUserId();
    }
    /**
     * The device id aliases share the app key's slot, so setDeviceId and setAppKey overwrite each
     * other.
     */
    public final String getDeviceId() { return getAppKey(); }
    public final void setDeviceId(String deviceId) { setAppKey(deviceId); }
    public final byte[] getAudioData() {
        return audioData;
    }

    /**
     * Stores the caller's array itself, so later changes to it show through getAudioData.
     */
    public final void setAudioData(byte[] audioData) {
        this.audioData = audioData;
    }
    public final void setData(byte[] data) { setAudioData(data); }

    public final void setEchoEnabled(boolean echoEnabled) {
        this.echoEnabled = echoEnabled;
    }

    public final boolean isEchoEnabled() {
        return echoEnabled;
    }
    /**
     * setUseMock, isSimulatedMode, setEchoEnabled and isEchoEnabled all share the echoEnabled
     * field.
     */
    public final void setUseMock(boolean useMock) { setEchoEnabled(useMock); }
    public final boolean isSimulatedMode() { return isEchoEnabled(); }

    public final void setVadEnabled(boolean vadEnabled){this.vadEnabled = vadEnabled;}
    public final boolean isVadEnabled(){return vadEnabled;}
    /**
     * SimulatedRecorder reads isVadEnabled as its real-time flag.
     */
    public final void setSimulateSpeed(boolean realTime) { setVadEnabled(realTime); }
    public final void setIsSimulateSpeed(boolean realTime) { setVadEnabled(realTime); }
    /**
     * Volume always comes with the VAD messages; nothing reads this flag.
     */
    @Deprecated
    public final void setVolEnabled(boolean volEnabled) { }
    @Deprecated
    public final void setVolEnable(boolean volEnable) { setVolEnabled(volEnable); }

    public final boolean isRecording() {
        return recording;
    }

    public final void setRecording(boolean isRecording) {
        this.recording = isRecording;
    }
    /**
     * Feeding custom audio is recorded in the same flag that isRecording reads.
     */
    public final void setUseCustomFeed(boolean useCustomFeed) { setRecording(useCustomFeed); }

    /**
     * Text-only params turn CoreParams.enabled off: their request is sent whole at start.
     */
    public final boolean isAttachAudio() { return isEnabled(); }
    /**
     * isCloud, isAttachAudio and isEnabled all give the same result.
     */
    public final boolean isCloud() { return isAttachAudio(); }

    public final void setStopOnWakeupSuccess(boolean autoStop) { this.autoStop = autoStop; }
    public final boolean isAutoStop() { return autoStop; }
    public final boolean isStopOnVad() { return isAutoStop(); }

    /**
     * When false, getParams leaves out both the "audio" and "echo" sections.
     */
    public final void setIncludeAudio(boolean includeAudio){
        this.includeAudio = includeAudio;
    }

    @Override
    public JSONObject getParams() {
        JSONObject json = new JSONObject();
        // Session fields are merged at the top level, not nested under a key.
        JsonUtil.merge(json, sessionParams.getParams());
        // includeAudio is true by default, so both sections appear unless setIncludeAudio(false)
        // was called.
        if (this.includeAudio) {
            JsonUtil.put(json, "audio", audioParams.getParams());
            JsonUtil.put(json, "echo", echoParams.toJson());
        }
        // The "app" and "request" sections are added in every case; "request" carries the params
        // object inherited from CoreParams as it stands.
        JsonUtil.put(json, "app", appParams.getParams());
        JsonUtil.put(json, "request", params);
        return json;
    }

    /**
     * Rebuilt on each call, so it reflects the current setter values.
     */
    @Override
    public String toString() {
        return this.getParams().toString();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Does no copying of its own: the helper objects and the audioData array are handled only
        // by the superclass clone.
        return super.clone();
    }
}

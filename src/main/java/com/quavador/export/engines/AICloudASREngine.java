/*
 * Wraps one SpeechEngine2 for cloud speech recognition and splits its settings between two
 * objects: an AIEngineConfig that init fills with context and keys and passes to the engine, and a
 * CloudAsrParams that start passes on every session. The expected order is createInstance, then
 * config setters, then init, then start, feedData, stopRecording or cancel as often as needed, and
 * finally destroy. Engine events go through a single AsrListenerAdapter, whose target listener is
 * overwritten by init and by setListener. Most setters only forward a value to config or params,
 * while setNetWorkState and getInfo reach the engine directly.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.local.CloudAsrParams;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

/**
 * 云端语音识别引擎
 */
public class AICloudASREngine {

    public final static String TAG = AICloudASREngine.class.getName();

    private SpeechEngine2 engine;

    /**
     * One params object serves every start, so a value set for one session stays in force for
     * later sessions until a setter changes it.
     */
    private CloudAsrParams params;

    /**
     * The only SpeechListener this class registers; init passes it to the engine.
     */
    private AsrListenerAdapter listenerAdapter;

    /**
     * Init later supplies context, app key, secret and log key, and fills in the cloud server list
     * when it is empty.
     */
    private AIEngineConfig config;

    /**
     * Holds the setDBable value until init copies it into the config log key; it stays null if
     * setDBable is never called, and null is then passed on.
     */
    private String dbable;

    /**
     * Private, so instances come only from createInstance or getInstance. The adapter starts with
     * a null listener, so events raised before init or setListener are dropped.
     */
    private AICloudASREngine() {
        this.config = new AIEngineConfig(null, true);
        params = new CloudAsrParams();

        engine = new SpeechEngine2();
        listenerAdapter = new AsrListenerAdapter();
    }

    /**
     * 已迁移，使用{@link AICloudASREngine#createInstance()}
     */
    @Deprecated
    public static AICloudASREngine getInstance() {
        // Returns a new engine on every call; there is no shared instance.
        return new AICloudASREngine();
    }

    /**
     * 创建引擎实例
     */
    public static AICloudASREngine createInstance() {
        return new AICloudASREngine();
    }

    /**
     * Config values, including dbable and servers, are read here, so their setters must run before
     * init. Params setters take effect at the next start.
     */
    public void init(Context context, AIASRListener listener, String appKey, String appSecret) {
        // Stored before engine.init so that any callback the engine raises during init already has
        // a target.
        listenerAdapter.listener = listener;

        config.setContext(context);
        config.setAppKey(appKey);
        config.setSecretKey(appSecret);

        // setDBable after init has no effect on this engine.
        config.setLogKey(dbable);

        // The default server list applies only when setServer was not called first.
        if (TextUtils.isEmpty(config.getCloudServers())) {
            // TextUtils.isEmpty treats null and an empty string alike, so setServer("") before
            // init still ends with the two default endpoints, while any non-empty value is kept as
            // given.
            config.setCloudServers("ws://speech-api.example:1028,ws://speech-api.example:80");
        }
        // The adapter is passed here, so setListener can swap the target listener before or after
        // init.
        engine.init(listenerAdapter, config);

    }

    /**
     * Passes the shared params object; this class keeps no session state, so it leaves all checks
     * on call order to SpeechEngine2.
     */
    public void start() {
        if (engine != null)
            engine.start(params);
    }

    public void stopRecording() {
        if (engine != null)
            engine.stop();
    }

    public void feedData(byte[] data) {
        if (engine != null)
            engine.feed(data);
    }

    public void cancel() {
        if (engine != null)
            engine.cancel();
    }

    /**
     * The engine field is not cleared after release, so later calls on this object still reach the
     * released engine.
     */
    public void destroy() {
        if (engine != null)
            engine.release();
    }

    /**
     * Replaces the adapter's target in place; the engine keeps the same adapter.
     */
    public void setListener(AIASRListener listener) {
        listenerAdapter.listener = listener;
    }

    public void setLuaResName(String luaRes) {
        config.setLibName(luaRes);
    }

    public void setServer(String server) {
        config.setCloudServers(server);
    }

    public void setVersion(String version) {
        params.setVersion(version);
    }

    public void setDefaultIp(String[][] server) {
        config.setDefaultIps(server);
    }

    public void setHttpTransferTimeout(int timeout) {
        config.setServerTimeout(timeout);
    }

    public void setDBable(String dbable) {
        this.dbable = dbable;
    }

    public void setNBest(int nbest) {
        params.setNbest(nbest);
    }

    public void setUseTxtPost(boolean use) {
        params.setUseTxtPost(use);
    }

    public void setSaveAudioPath(String path) {

    }

    public void setEchoWavePath(String path) {
        params.setEchoWavePath(path);
    }

    public void setAttachAudioUrl(boolean flag) {
        params.setAttachAudioUrl(flag);
    }

    public void setUserKey(String userKey) {
        params.setUserKey(userKey);
    }

    public void setUserId(String userId) {
        params.setUserId(userId);
    }

    public void setDeviceId(String deviceId) {
        params.setDeviceId(deviceId);
    }

    public void setRTMode(int mode) {
        params.setVadRestartMode(mode);
    }

    public void setUseEmotion(boolean flag) {
        params.setUseEmotion(flag);
    }

    public void setUseSex(boolean flag) {
        params.setUseSex(flag);
    }

    /**
     * 是否开启中文语音结果自动断句功能。
     *
     * @param flag true：开启中文语音识别结果自动断句；false：关闭该功能
     */
    public void setUseCnConf(boolean flag) {
        params.setUseCnConf(flag);
    }

    /**
     * The flag goes to config, read at init, and to params, sent at each start.
     */
    public void setVadEnable(boolean flag) {
        config.setVadEnabled(flag);
        params.setVadEnabled(flag);
    }

    /**
     * 已过时
     *
     * @param flag
     */
    @Deprecated
    public void setVolEnable(boolean flag) {
        params.setVolEnabled(flag);
    }

    public void setNoSpeechTimeOut(int timeOut) {
        params.setNoSpeechTimeout(timeOut);
    }

    public void setMaxSpeechTimeS(int maxSpeechTimeS) {
        params.setMaxSpeechTimeS(maxSpeechTimeS);
    }

    /**
     * Updates both the VAD config and the request params, so the two stay in step.
     */
    public void setSampleRate(AISampleRate sampleRate) {
        config.getVad().setSampleRate(sampleRate);
        params.setSampleRate(sampleRate);
    }

    public void setCustom(String custom) {
        params.setCustom(custom);
    }

    public void setRes(String res) {
        params.setRes(res);
    }

    public void setUseMock(boolean isUseMock) {
        params.setUseMock(isUseMock);
    }

    public void setData(byte[] data) {
        params.setData(data);
    }

    public void setIsSimulateSpeed(boolean simulate) {
        params.setSimulateSpeed(simulate);
    }

    public void setUseRecWrdSep(String useSep) {
        params.setRecWrdSep(useSep);
    }

    public void setVadResource(String vadRes) {
        // Goes into config rather than params, so it must be set before init to reach the engine.
        config.setVadConfig(vadRes);
    }

    public void setPauseTime(int time) {
        // The value becomes config's VAD mode, not a params field, so it belongs with the settings
        // made before init.
        config.setVadMode(time);
    }

    public void setUseCustomFeed(boolean useCustomFeed) {
        params.setUseCustomFeed(useCustomFeed);
    }

    public void setUseIndividualThread(boolean flag) {
        // The flag is stored as config's debug setting, which is read at init.
        config.setDebug(flag);
    }

    public void setNetWorkState(String netWorkState) {
        // Acts on the live engine rather than on config or params, so it does not wait for the
        // next init or start.
        engine.setNetworkOption(netWorkState);
    }

    public String getInfo(int id) {
        return engine.getEngineParam(id);
    }

    public void setUploadEnable(boolean enable) {
        // These upload and log settings live in config, so they belong before init.
        config.setUploadEnabled(enable);
    }

    public void setTmpDir(String dir) {
        config.setLogTmpDir(dir);

    }

    public void setUploadInterval(int interval) {
        config.setLogInterval(interval);
    }

    /**
     * Forwards engine events to the current listener and drops them while it is null. Buffer
     * callbacks are always dropped.
     */
    final class AsrListenerAdapter implements SpeechListener {

        /**
         * Written directly by the outer class's init and setListener; it is null until one of them
         * runs, and null again if either is given null.
         */
        AIASRListener listener = null;

        public AsrListenerAdapter() {
        }

        @Override
        public final void onError(final AIError error) {
            // Each callback reads the field when the event arrives, so after setListener the next
            // event goes to the new listener.
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public final void onInit(final int status) {
            if (listener != null) {
                listener.onInit(status);
            }
        }

        @Override
        public final void onResults(final AIResult results) {
            if (listener != null) {
                listener.onResults(results);
            }
        }

        @Override
        public final void onBeginningOfSpeech() {
            if (listener != null) {
                listener.onBeginningOfSpeech();
            }
        }

        @Override
        public final void onBufferReceived(byte[] buffer) {
        }

        @Override
        public final void onEndOfSpeech() {
            if (listener != null) {
                listener.onEndOfSpeech();
            }
        }

        @Override
        public final void onReadyForSpeech() {
            if (listener != null) {
                listener.onReadyForSpeech();
            }
        }

        @Override
        public final void onRmsChanged(final float rmsdB) {
            if (listener != null) {
                listener.onRmsChanged(rmsdB);
            }
        }

        @Override
        public final void onRecorderReleased() {
            if (listener != null) {
                listener.onRecorderReleased();
            }
        }
    }

}

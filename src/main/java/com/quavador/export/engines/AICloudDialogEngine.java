/*
 * Wraps one SpeechEngine2 for cloud dialog and takes either recorded audio or a text query as
 * input. Settings go either to an AIEngineConfig, which init fills with context and keys and hands
 * to the engine, or to a CloudDialogParams passed on every start. startWithRecording and
 * startWithText rewrite the reference text, recording and enabled fields of that shared params
 * before each start. Each init or setListener call wraps the caller's listener in a new
 * DialogListenerAdapter.
 */
package com.quavador.export.engines;

import android.content.Context;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.local.CloudDialogParams;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

/**
 * 云端对话引擎
 */
public class AICloudDialogEngine {

    private SpeechEngine2 engine;

    /**
     * Reused across sessions; the start methods write only the three input-mode fields and touch
     * no other field.
     */
    private CloudDialogParams params;

    /**
     * Init later supplies context, app key, secret and log key.
     */
    private AIEngineConfig config;

    /**
     * Copied into the config log key at init; null if setDBable was never called.
     */
    private String dbable;

    /**
     * The engine is created here and never reassigned, so it exists before init.
     */
    private AICloudDialogEngine() {
        // No listener adapter is made here, so the engine has no listener from this class until
        // init or setListener installs one.
        this.config = new AIEngineConfig(null, true);
        params = new CloudDialogParams();
        engine = new SpeechEngine2();
    }

    /**
     * 已迁移，使用{@link AICloudDialogEngine#createInstance()}
     */
    @Deprecated
    public static AICloudDialogEngine getInstance() {
        return new AICloudDialogEngine();
    }

    /**
     * 创建引擎实例
     */
    public static AICloudDialogEngine createInstance() {
        // Each call builds an independent engine with its own config and params.
        return new AICloudDialogEngine();
    }

    /**
     * Config values, including dbable, are read here, so set them before init. Each call wraps the
     * listener in a new adapter.
     */
    public void init(Context context, AIDialogListener listener, String appKey, String appSecret) {
        config.setContext(context);
        config.setAppKey(appKey);
        config.setSecretKey(appSecret);
        config.setLogKey(dbable);

        // No default server is applied, so the cloud server list is whatever setServer stored, or
        // AIEngineConfig's initial value if setServer was never called.
        engine.init(new DialogListenerAdapter(listener), config);
    }

    /**
     * A null listener is accepted and gives an adapter that drops every event.
     */
    public void setListener(AIDialogListener listener) {
        // Installs a fresh adapter on the engine instead of changing an existing one.
        engine.setListener(new DialogListenerAdapter(listener));
    }

    /**
     * The same params object is reused across starts, so earlier setters persist. Reference text
     * is cleared so text from an earlier startWithText is not sent with audio.
     */
    public void startWithRecording() {
        if (engine != null) {
            params.setRefText(null);
            params.setRecording(true);
            // Recording and enabled are set as a pair here and in startWithText: true for audio
            // input, false for text.
            params.setEnabled(true);
            engine.start(params);
        }

    }

    /**
     * Sets text input with recording and audio off; the next startWithRecording clears the text
     * again.
     */
    public void startWithText(String text) {
        if (engine != null) {
            // The text is stored without checks, so null or empty is passed on as given.
            params.setRefText(text);
            params.setRecording(false);
            params.setEnabled(false);
            engine.start(params);
        }
    }

    public void feedData(byte[] data) {
        if (engine != null)
            engine.feed(data);
    }

    public void stopRecording() {
        if (engine != null)
            engine.stop();
    }

    public void cancel() {
        if (engine != null)
            engine.cancel();
    }

    public void destroy() {
        // The engine field is not cleared after release, so later calls on this object still reach
        // the released engine.
        if (engine != null)
            engine.release();
    }

    public void setLuaResName(String luaResName) {
        config.setLibName(luaResName);
    }

    public void setRTMode(int mode) {
        params.setVadRestartMode(mode);
    }

    /**
     * Returns the engine's getEngineTime value; this class keeps no separate id.
     */
    public long getEngineId() {
        return engine.getEngineTime();
    }

    public void setServer(String server) {
        config.setCloudServers(server);
    }

    public void setDefaultIp(String[][] arrays) {
        config.setDefaultIps(arrays);
    }

    public void setHttpTransferTimeout(int timeout) {
        config.setServerTimeout(timeout);
    }

    public void setDBable(String dbable) {
        this.dbable = dbable;
    }

    public void setSaveAudioPath(String savePath) {

    }

    public void setRes(String res) {
        params.setRes(res);
    }


    public void setVersion(String version) {
        params.setVersion(version);
    }

    public void setUserId(String userId) {
        params.setUserId(userId);
    }


    public void setDeviceId(String deviceId) {
        params.setDeviceId(deviceId);
    }

    /**
     * lng and lat are passed as strings and the other two as floats, with no parsing or range
     * check here.
     */
    public void setLocation(String lng, String lat, float ter, float veh) {
        params.setLocation(lng, lat, ter, veh);
    }


    public void setNbest(int num) {
        params.setNbest(num);
    }


    public void setDomain(String domain) {
        params.setDomain(domain);
    }

    public void setDlgDomain(String dialogDomain) {
        params.setDlgDomain(dialogDomain);
    }

    /**
     * 设置地理位置区域
     */
    public void setLbsCity(String lbsCity) {
        params.setLbsCity(lbsCity);
    }


    /**
     * Config keeps the flag for init and params carries it on each start, so a change after init
     * reaches only the params side.
     */
    public void setVadEnable(boolean flag) {
        config.setVadEnabled(flag);
        params.setVadEnabled(flag);
    }

    public void setVadResource(String vadResource) {
        // Stored in config, so it affects only an init that follows.
        config.setVadConfig(vadResource);
    }

    public void setPauseTime(int pauseTime) {
        // The value becomes config's VAD mode rather than a params field, so it belongs with the
        // settings made before init.
        config.setVadMode(pauseTime);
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

    public void setNoSpeechTimeOut(int timeout) {
        params.setNoSpeechTimeout(timeout);
    }

    public void setMaxSpeechTimeS(int time) {
        params.setMaxSpeechTimeS(time);
    }

    public void setSampleRate(AISampleRate sampleRate) {
        // Only the request params change here; the VAD config keeps its sample rate.
        params.setSampleRate(sampleRate);
    }

    public void setEchoWavePath(String echoWavePath) {
        params.setEchoWavePath(echoWavePath);
    }

    /**
     * Read back from params at call time, so it reflects the params' current state rather than a
     * finished session.
     */
    public String getAudioType() {
        return params.getAudioType();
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


    public void setTmpDir(String path) {
        config.setLogTmpDir(path);
    }

    public void setTmpDirMaxSize(int sizeM) {
        config.setLogMaxSize(sizeM);

    }

    public void setUploadEnable(boolean flag) {
        // Upload and log settings here and nearby are stored in config, so they belong before
        // init.
        config.setUploadEnabled(flag);

    }

    public void setUploadServer(String server) {
        config.setLogServer(server);
    }

    public void setUploadInterval(int time) {
        config.setLogInterval(time);
    }


    public void setNetWorkState(String state) {
        // Acts on the live engine instead of config or params, so it does not wait for the next
        // init or start.
        if (engine != null)
            engine.setNetworkOption(state);

    }


    public void setUseCustomFeed(boolean useCustomFeed) {
        params.setUseCustomFeed(useCustomFeed);
    }

    public void setUseIndividualThread(boolean flag) {
        // The flag is stored as config's debug setting.
        config.setDebug(flag);
    }

    /**
     * Forwards engine events to the listener given at construction; null listeners and buffer
     * callbacks are ignored.
     */
    final class DialogListenerAdapter implements SpeechListener {
        /**
         * Fixed at construction and has no setter, which is why setListener builds a new adapter
         * instead of editing this one.
         */
        private AIDialogListener listener;

        public DialogListenerAdapter(AIDialogListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onError(final AIError error) {
            // Every callback in this adapter forwards its argument unchanged when the listener is
            // non-null.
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

package com.quavador.export.engines;

import android.content.Context;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.local.CloudTtsParams;
import com.quavador.synth.TtsEventListener;
import com.quavador.synth.TtsSynthesizer;
import com.quavador.export.listeners.AITTSListener;

/**
 * 云端语音合成
 */
public class AICloudTTSEngine {

    private CloudTtsParams request;
    private TtsSynthesizer synthesizer;
    private AIEngineConfig config;
    private String dbable;

    String utteranceId;
    AITTSListener listener;

    /**
     * The user data string tags this config as belonging to the cloud TTS engine.
     */
    private AICloudTTSEngine() {
        this.config = new AIEngineConfig(null, false);
        this.config.setUserData("AICloudTTSEngine");
        request = new CloudTtsParams();
    }

    /**
     * 迁移，使用 {@link AICloudTTSEngine#createInstance()}
     */
    @Deprecated
    public static AICloudTTSEngine getInstance() {
        return new AICloudTTSEngine();
    }

    /**
     * 创建引擎实例
     */
    public static AICloudTTSEngine createInstance() {
        return new AICloudTTSEngine();
    }

    /**
     * The synthesizer exists only after init. Until then playback calls do nothing, but speak
     * still stores the text and id.
     */
    public void init(Context context, AITTSListener listener, String appKey, String appSecret) {
        this.listener = listener;
        TtsListenerAdapter adapter = new TtsListenerAdapter();
        config.setContext(context);
        config.setAppKey(appKey);
        config.setSecretKey(appSecret);
        config.setLogKey(dbable);
        synthesizer = new TtsSynthesizer(adapter, config);
    }

    /**
     * The id is held on the engine, so callbacks report the id of the latest speak, even for audio
     * started earlier.
     */
    public void speak(String text, String utteranceId) {
        request.setRefText(text);
        this.utteranceId = utteranceId;
        if (synthesizer != null) {
            synthesizer.speak(request);
        }
    }

    public void stop() {
        if (synthesizer != null) {
            synthesizer.stop();
        }
    }

    public void resume() {
        if (synthesizer != null) {
            synthesizer.resume();
        }
    }

    public void pause() {
        if (synthesizer != null) {
            synthesizer.pause();
        }
    }

    public void destory() {
        if (synthesizer != null) {
            synthesizer.destroy();
        }
    }

    public void setHttpTransferTimeout(int timeout) {
        config.setServerTimeout(timeout);
    }

    public void setLuaResName(String luaRes) {
        config.setLibName(luaRes);
    }

    public void setServer(String server) {
        config.setCloudServers(server);
    }

    public void setVersion(String version) {
        request.setVersion(version);
    }

    public void setDefaultIp(String[][] server) {
        config.setDefaultIps(server);
    }

    public void setDBable(String dbable) {
        this.dbable = dbable;
    }

    public void setUserId(String userId) {
        request.setUserId(userId);
    }

    public void setDeviceId(String deviceId) {
        request.setDeviceId(deviceId);
    }

    public void setRes(String resName) {
        request.setRes(resName);
    }

    public void setLanguage(int lang) {
        request.setLanguage(lang);
    }

    public void setSavePath(String savePath) {
        request.setSavePath(savePath);
    }

    public void setStreamType(int streamType) {
        request.setStreamType(streamType);
    }

    public void setSpeechRate(float speed) {
        request.setSpeechRate(speed);
    }

    public void setLeftMargin(int leftMargin) {
        request.setLeftMargin(leftMargin);
    }

    public void setRightMargin(int rightMargin) {
        request.setRightMargin(rightMargin);
    }

    public void setSpeechVolume(int volume) {
        request.setSpeechVolume(volume);
    }


    /**
     * Reads the listener and utterance id at event time, so changes after speak show up in later
     * callbacks.
     */
    final class TtsListenerAdapter implements TtsEventListener {
        private AICloudTTSEngine engine = AICloudTTSEngine.this;

        @Override
        public final void onReady() {
            if (engine.listener != null) {
                engine.listener.onReady(engine.utteranceId);
            }
        }

        @Override
        public final void onCompletion() {
            if (engine.listener != null) {
                engine.listener.onCompletion(engine.utteranceId);
            }
        }

        @Override
        public final void onProgress(final int currentTime, final int totalTime,
                                     final boolean isRefTextTTSFinished) {
            // Progress callbacks carry no utterance id.
            if (engine.listener != null) {
                engine.listener.onProgress(currentTime, totalTime, isRefTextTTSFinished);
            }
        }

        @Override
        public final void onError(AIError error) {
            if (engine.listener != null) {
                engine.listener.onError(engine.utteranceId, error);
            }
        }

        @Override
        public final void onInit(int status) {
            if (engine.listener != null) {
                engine.listener.onInit(status);
            }
        }

    }
}

/*
 * Wraps two cloud speech-synthesis paths behind one engine object. The first runs init(Context,
 * AITTSListener, String, String) then speak(text, utteranceId): it fills a CloudTtsParams request
 * and starts a TtsSynthesizer, whose events come back through the inner adapter, get tagged with
 * the latest utteranceId and go to the AITTSListener. The second runs init(AITTSListener) then
 * speak(extra): it starts a new TtsRequestThread with a TtsPlayer and TtsParams for each request,
 * and the static state gates a new start until state is 0 again. stop, pause and resume act on
 * whichever of synthesizer and player exist.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIEngineUtils;
import com.quavador.AIError;
import com.quavador.QuavaDor;
import com.quavador.common.AIConstant;
import com.quavador.local.CloudTtsParams;
import com.quavador.synth.TtsEventListener;
import com.quavador.synth.TtsSynthesizer;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.tts.TtsParams;
import com.quavador.tts2.TtsPlayer;
import com.quavador.tts2.TtsRequestThread;

/**
 * 云端语音合成
 *
 * createInstance returns one shared engine. For the HTTP half (init(AITTSListener)), the static
 * state is -1 before init, 0 when ready and 1 while a synthesis runs.
 */
public class AICloudTTSEngine {

    /**
     * Holds the text and voice settings for the synthesizer path; the setters below may write to
     * it at any time, and each speak(text, id) sends it as it stands.
     */
    private CloudTtsParams request;
    private TtsSynthesizer synthesizer;
    private AIEngineConfig config;
    /**
     * Copied into the config's log key only inside init(Context, ...), so setDBable has to be
     * called before that init to take effect.
     */
    private String dbable;

    /**
     * Overwritten by every speak(text, id) and read by the adapter when events arrive, so events
     * from an earlier utterance that arrive after a newer speak carry the newer id.
     */
    String utteranceId;
    AITTSListener listener;

    /**
     * 引擎初始化状态
     */
    private static volatile int state = -1;
    /**
     * 单例模式
     */
    private static AICloudTTSEngine instance;
    /**
     * 语音合成任务执行体
     */
    private TtsRequestThread requestThread;
    /**
     * 语音合成参数
     */
    private TtsParams ttsParams;
    /**
     * 播放器
     */
    private TtsPlayer player;

    private AICloudTTSEngine() {
        // The context is filled in later by init(Context, ...).
        this.config = new AIEngineConfig(null, false);
        this.config.setUserData("AICloudTTSEngine");
        request = new CloudTtsParams();
    }

    /**
     * 迁移，使用 {@link AICloudTTSEngine#createInstance()}
     */
    @Deprecated
    public static AICloudTTSEngine getInstance() {
        // Builds a new engine on each call, separate from the one createInstance shares.
        return new AICloudTTSEngine();
    }

    /**
     * 获取单例实现
     * 
     * @return instance
     */
    public synchronized static AICloudTTSEngine createInstance() {
        // The class lock makes concurrent first calls get the same instance; release() sets
        // instance back to null, so the next call builds a fresh engine.
        if (instance == null) {
            instance = new AICloudTTSEngine();
        }

        return instance;
    }

    /**
     * Each call builds a new adapter and synthesizer, replacing the previous synthesizer
     * reference.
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

    public void speak(String text, String utteranceId) {
        request.setRefText(text);
        this.utteranceId = utteranceId;
        // Before init(Context, ...) the text and id are stored but nothing starts and no error is
        // reported.
        if (synthesizer != null) {
            synthesizer.start(request);
        }
    }

    public void stop() {
        if (synthesizer != null) {
            // Both paths are stopped, since either or both may have been set up.
            synthesizer.stop();
        }
        if (player != null) {
            player.stop();
        }
    }

    public void resume() {
        if (synthesizer != null) {
            synthesizer.resume();
        }
        if (player != null) {
            player.resume();
        }
    }

    public void pause() {
        if (synthesizer != null) {
            synthesizer.pause();
        }
        if (player != null) {
            player.pause();
        }
    }

    public void destory() {
        if (synthesizer != null) {
            // Only the synthesizer path is released here; the player and the rest of the second
            // path are released by release().
            synthesizer.release();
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


    public void init(AITTSListener listener) {
        player = new TtsPlayer();
        this.listener = listener;
        ttsParams = new TtsParams();
        // state becomes 0 before the network check, so a later speak still tries to start even
        // when onInit reported failure.
        state = 0;

        // Uses the context held by QuavaDor, not the one given to the other init.
        if (AIEngineUtils.isNetworkAvailable(QuavaDor.getContext())) {
            this.listener.onInit(AIConstant.OPT_SUCCESS);
        } else {
            this.listener.onInit(AIConstant.OPT_FAILED);
            // Without a network the listener gets onInit with OPT_FAILED, then onError with code
            // 70911 and id "-1"; the listener must be non-null here.
            this.listener.onError("-1", new AIError(70911, "\u7f51\u7edc\u9519\u8bef"));
        }
    }

    public void speak(String extra) {
        // Null or empty text is reported as code 72203 with id "-1" and nothing is started.
        if (TextUtils.isEmpty(extra)) {
            listener.onError("-1", new AIError(72203, "\u65e0\u6548\u7684\u5408\u6210\u6587\u672c"));
            return;
        }

        ttsParams.setExtra(extra);
        startSynthesis();
    }

    private synchronized void startSynthesis() {
        // With state 1 (a synthesis running) or -1 (second path not initialised), the request is
        // refused with code 70912.
        if (state == 0) {// 如果一个引擎已经初始化成功,并且没有正在合成的合成音，就可以合成了

            requestThread = new TtsRequestThread(player, listener, ttsParams);
            // Set before the thread starts, so an early updateState(0) from it is not undone.
            state = 1;
            requestThread.start();
        } else {
            listener.onError("-1", new AIError(70912,
                    "\u5408\u6210\u5931\u8d25\uff0c\u5df2\u7ecf\u6709\u6b63\u5728\u64ad\u62a5\u7684\u5408\u6210\u97f3"));
        }
    }

    public void setSpeaker(String speaker) {
        // init must run first; ttsParams is null before it and after release.
        ttsParams.setSpeaker(speaker);
    }

    public void setVolume(String volume) {
        ttsParams.setVolume(volume);
    }

    public void setSpeed(String speed) {
        ttsParams.setSpeed(speed);
    }

    public void setBaseUrl(String url) {
        ttsParams.setBaseUrl(url);
    }

    /**
     * Public and static, so any caller can move the shared state; for example, after state goes 1
     * then updateState(0), the next speak(extra) starts a new thread.
     */
    public static void updateState(int newState) {
        state = newState;
    }

    public void release() {
        listener = null;
        instance = null;
        // player is created only in init(AITTSListener), so release() needs that init to have run
        // first.
        player.release();
        ttsParams = null;
        requestThread = null;
    }

    public void setAudioPath(String path) {
        ttsParams.setSavePath(path);
    }


    final class TtsListenerAdapter implements TtsEventListener {
        private AICloudTTSEngine engine = AICloudTTSEngine.this;

        @Override
        public final void onReady() {
            // listener may be null after release() while the synthesizer can still deliver events,
            // so each callback checks it first.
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

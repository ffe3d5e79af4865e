/*
 * Wraps a SpeechEngine2 for local speech recognition. Setters store names and options in an
 * AIEngineConfig, an AsrRecBinConfig and a LocalAsrParams. init turns the stored bin file names
 * into an option array and resource paths and hands the config, with a listener adapter, to the
 * engine. start, feedData, stopRecording and cancel then drive a session using the params object.
 * Engine callbacks pass through ASRListenerAdapter, which clears the shared busy flag on an error
 * or on the last result before forwarding to the caller's listener.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.common.AIConstant;
import com.quavador.common.AILog;
import com.quavador.common.SpeechPreparer;
import com.quavador.common.Util;
import com.quavador.engineconfig.AsrRecBinConfig;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.local.LocalAsrParams;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.File;

import org.json.JSONObject;

/**
 * 本地ASR引擎类
 */
public class AILocalASREngine {

    public static final String TAG = AILocalASREngine.class.getName();
    private SpeechEngine2 speechEngine;
    private LocalAsrParams asrParams;
    private AIEngineConfig engineConfig;
    private AsrRecBinConfig resourcePaths;
    private String netBinName;
    private String cmdNetBinName;
    private String resBinName;
    /**
     * When true, the net bin name is left out of the init options, but init still builds its path.
     */
    private boolean netBinFlag;
    private boolean cmdNetBinFlag;
    /**
     * Log key read only inside init, so setDBable must come before init to take effect.
     */
    private String dbAble;
    /**
     * Set by start and cleared by cancel, destroy, an error callback or the result marked last;
     * stopRecording leaves it unchanged.
     */
    boolean busy;

    /**
     * Each instance gets its own config, resource, params and engine objects, so separate
     * instances share none of this state.
     */
    private AILocalASREngine() {
        engineConfig = new AIEngineConfig(null,true);
        engineConfig.setUserData("localasr");
        resourcePaths = new AsrRecBinConfig();
        asrParams = new LocalAsrParams();
        speechEngine = new SpeechEngine2();
    }

    /**
     * 推荐使用{@link #createInstance()}
     * 获取本地asr自身
     *
     * @return {@link com.quavador.export.engines.AILocalASREngine}对象
     */
    @Deprecated
    public static AILocalASREngine getInstance() {
        // Despite its name, each call returns a new, separate engine, exactly as createInstance
        // does.
        return new AILocalASREngine();
    }
    public static AILocalASREngine createInstance(){
        return new AILocalASREngine();
    }
    /**
     * 对外初始化接口
     *
     * @param context  上下文对象,获取相关的信息
     * @param listener 本地asr的回调接口
     * @param appKey   产品的key
     * @param secretKey 产品的密钥
     */
    public void init(Context context, AIASRListener listener, String appKey, String secretKey) {
        engineConfig.setContext(context);
        engineConfig.setAppKey(appKey);
        engineConfig.setSecretKey(secretKey);
        // Takes dbAble as it is at this moment; a later setDBable does not reach this config.
        engineConfig.setLogKey(dbAble);
        String[] res = null;
        // A missing net or res name only logs. res stays null and null options are passed on,
        // while the resource paths below are still built.
        if(TextUtils.isEmpty(netBinName) || TextUtils.isEmpty(resBinName)){
            AILog.d("QuavaDor Error", "asr res/net bin file name not set!");
        }else{
            // 未标记且名称非空的net bin与res bin一起加入选项
            if((!netBinFlag && !TextUtils.isEmpty(netBinName))
                    && (!cmdNetBinFlag && !TextUtils.isEmpty(cmdNetBinName))){
                // The order is always net, cmd, res. Example: net a.bin and cmd c.bin both
                // unflagged with res r.bin gives {a.bin, c.bin, r.bin}; setNetBin(a.bin, true)
                // instead gives {c.bin, r.bin}.
                res = new String[] { netBinName, cmdNetBinName, resBinName };
            }else if(!netBinFlag && !TextUtils.isEmpty(netBinName)){
                res = new String[] { netBinName, resBinName };
            }else if(!cmdNetBinFlag && !TextUtils.isEmpty(cmdNetBinName)){
                res = new String[] { cmdNetBinName, resBinName };
            } else {
                // Reached when each of net and cmd is flagged or empty, so only the res bin is
                // listed.
                res = new String[] { resBinName };
            }
        }
        engineConfig.setOptions(res);
        // Paths ignore the flags. The cmd path is set only when a net bin name also exists, so a
        // cmd name on its own gets no path.
        if(!TextUtils.isEmpty(netBinName)){
            resourcePaths.setNetBinPath(Util.getResourceDir(context) + File.separator + netBinName);
            if(!TextUtils.isEmpty(cmdNetBinName)){
                resourcePaths.setCmdNetBinPath(Util.getResourceDir(context) + File.separator + cmdNetBinName);
            }
        }
        resourcePaths.setResBinPath(Util.getResourceDir(context)+File.separator + resBinName);
        engineConfig.setNativeConfig(resourcePaths);
        // Each init wraps the listener in a new adapter; a null listener is accepted because every
        // forward checks it.
        speechEngine.init(new ASRListenerAdapter(listener), engineConfig);
    }

    /**
     * Replaces the engine's listener with a new adapter; busy stays shared because the adapter is
     * an inner class of this engine.
     */
    public void setListener(AIASRListener listener) {
        speechEngine.setListener(new ASRListenerAdapter(listener));
    }

    /**
     * Non-static inner class, so its callbacks write the enclosing engine's busy field. Each
     * callback forwards only when a listener was given.
     */
    final class ASRListenerAdapter implements SpeechListener {
        private AIASRListener listener;

        public ASRListenerAdapter(AIASRListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onError(AIError error) {
            // An error ends the session, so isBusy already returns false when the caller's onError
            // runs.
            busy = false;
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public final void onInit(int status) {
            if (listener != null) {
                listener.onInit(status);
            }
        }

        @Override
        public final void onResults(AIResult result) {
            // Partial results keep busy set; only the result marked last ends the session.
            if (result.last) {
                busy = false;
            }
            if (listener != null) {
                listener.onResults(result);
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
        public final void onRmsChanged(float rmsdB) {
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

    /**
     * 开始识别接口
     */
    public void start() {
        // Set before the engine null check, so busy turns true even when no engine call follows.
        busy = true;
        // The speech timeout depends on the VAD restart mode: RT_MODE_OFF gives 100, any other
        // mode gives 200.
        if (asrParams.getVadRestartMode() == AIConstant.RT_MODE_OFF) {
            asrParams.setSpeechTimeout(100);
        } else {
            asrParams.setSpeechTimeout(200);
        }
        if (speechEngine != null) {
            SpeechPreparer.prepare();
            speechEngine.start(asrParams);
        }
    }

    /**
     * feed data
     * @param bytes 音频数据
     */
    public void feedData(byte[] bytes) {
        if (speechEngine != null) {
            speechEngine.feed(bytes);
        }
    }

    /**
     * 停止录音接口
     */
    public void stopRecording() {
        // Does not clear busy; the flag drops only when the last result or an error arrives.
        if (speechEngine != null) {
            speechEngine.stop();
        }
    }

    /**
     * 取消识别接口
     */
    public void cancel() {
        // Clears busy at once, without waiting for any callback from the engine.
        busy = false;
        if (speechEngine != null) {
            speechEngine.cancel();
        }
    }

    public void destroy() {
        busy = false;
        if (speechEngine != null) {
            speechEngine.release();
        }
        // Names and flags return to their defaults, so setNetBin, setCmdNetBin and setResBin are
        // needed again before another init.
        netBinName = null;
        cmdNetBinName = null;
        resBinName = null;
        netBinFlag = false;
        cmdNetBinFlag = false;
    }

    /**
     * 设置控制通道名
     *
     * @param libName 设置控制通道名
     */
    public void setLuaResName(String libName) {
        engineConfig.setLibName(libName);
    }

    /**
     * 设置net bin名称
     *
     * @param netBinName 设置net bin名称
     */
    public void setNetBin(String netBinName) {
        // The flag defaults to false, so a name set this way is listed in the init options.
        setNetBin(netBinName,false);
    }

    /**
     * 设置net bin名称
     *
     * @param netBinName 设置net bin名称
     */
    public void setNetBin(String netBinName,boolean use) {
        this.netBinName = netBinName;
        this.netBinFlag = use;
    }

    /**
     * 设置command net bin名称
     *
     * @param cmdNetBinName 设置command net bin名称
     */
    public void setCmdNetBin(String cmdNetBinName) {
        // Same false default as setNetBin, so the cmd name is listed in the init options.
        setCmdNetBin(cmdNetBinName,false);

    }

    /**
     * 设置command net bin名称
     *
     * @param cmdNetBinName 设置command net bin名称
     */
    public void setCmdNetBin(String cmdNetBinName,boolean useCmd) {
        this.cmdNetBinName = cmdNetBinName;
        this.cmdNetBinFlag = useCmd;
    }

    /**
     * 设置res bin名称
     *
     * @param resBinName 设置res bin名称
     */
    public void setResBin(String resBinName) {
        this.resBinName = resBinName;
    }

    /** 设置录音源采样率
     * @param sampleRate 设置录音源采样率
     */
    public void setSampleRate(AISampleRate sampleRate) {
        // The rate is written to both the VAD config and the params, so both carry the same value.
        engineConfig.getVad().setSampleRate(sampleRate);
        asrParams.setSampleRate(sampleRate);
    }

    /**
     * 设置DBable配置
     *
     * @param key 配置值
     */
    public void setDBable(String key) {
        this.dbAble = key;
    }

    /**
     * 保留接口，当前无作用
     * @param path 原始录音存放的路径
     */
    public void setSaveAudioPath(String path){
    }

    /**
     * 向识别引擎传递自己设定的userId
     * @param userId 用户id
     */
    public void setUserId(String userId){
        asrParams.setUserId(userId);
    }

    /**
     * 是否开启vad
     * @param vadEnable 设置开启关闭vad
     */
    public void setVadEnable(boolean vadEnable) {
        // Like the sample rate, the flag goes to both the engine config and the params.
        engineConfig.setVadEnabled(vadEnable);
        asrParams.setVadEnabled(vadEnable);
    }

    /**
     * 保存回声录音接口
     * @param path 回声录音路径
     */
    public void setEchoWavePath(String path){
        asrParams.setEchoWavePath(path);
    }

    /**
     * 是否回调音量
     * @param volEnable 是否回调音量
     */
    @Deprecated
    public void setVolEnable(boolean volEnable) {
        asrParams.setVolEnabled(volEnable);
    }

    /**
     * 设置无语音超时时间
     *
     * @param timeout 整个录音过程中用户一直没讲话的超时时间
     */
    public void setNoSpeechTimeOut(int timeout) {
        asrParams.setNoSpeechTimeout(timeout);
    }

    /**
     * 设置用户说话录音的最大长度
     *
     * @param maxSpeechTimeS 说话最大时长，单位为秒s
     */
    public void setMaxSpeechTimeS(int maxSpeechTimeS) {
        // The value is in seconds and is passed on unchanged.
        asrParams.setMaxSpeechTime(maxSpeechTimeS);
    }

    /**
     * 设置识别模式
     *
     * @param useXbnfRec	是否使用XBNF识别语法
     */
    public void setUseXbnfRec(boolean useXbnfRec) {
        asrParams.setUseXbnfRec(useXbnfRec);
    }

    /**
     * 设置RT模式
     *
     * @param rtMode RT模式
     */
    public void setRTMode(int rtMode) {
        asrParams.setRTMode(rtMode);
    }

    /**
     * 设置disableComm配置
     *
     * @param disableComm  disableComm配置
     */
    public void setDisableComm(boolean disableComm){
        asrParams.setDisableComm(disableComm);
    }

	/**
     * 设置网络状态
     *
     */
    public void setNetWorkState(String netWorkState) {
        // Goes straight to the engine instead of being staged in the config or params.
        if(speechEngine != null){
            speechEngine.setNetworkOption(netWorkState);
        }
    }

    /**
     * 设置vad参数资源
     */
    public void setVadResource(String vadResource) {
        engineConfig.setVadConfig(vadResource);
    }

    /**
     * 设置VAD pause time
     *
     * @param stopTime
     */
    public void setPauseTime(int stopTime) {
        // The pause time is stored as the VAD mode on the engine config.
        engineConfig.setVadMode(stopTime);
    }

    /**
     * 设置N_best
     *
     * @param n
     */
    public void setNBest(int n) {
        asrParams.setNbest(n);
    }

    /**
     * 设置hyps
     *
     * @param hyps
     */
    public void setHyps(int hyps) {
        asrParams.setHyps(hyps);
    }

    /**
     * 设置解码beam大小
     *
     * @param beam
     */
    public void setBeam(int beam) {
        asrParams.setBeam(beam);
    }

    /**
     * 设置引擎日志临时缓存目录
     *
     * @param tmpDir
     */
    public void setTmpDir(String tmpDir) {
        engineConfig.setLogTmpDir(tmpDir);
    }

    /**
     * 设置引擎日志临时缓存目录的最大尺寸
     *
     * @param tmpDirMaxSize
     */
    public void setTmpDirMaxSize(int tmpDirMaxSize) {
        engineConfig.setLogMaxSize(tmpDirMaxSize);
    }

    /**
     * 设置是否开始上传日志
     *
     * @param enable
     */
    public void setUploadEnable(boolean enable) {
        engineConfig.setUploadEnabled(enable);
    }

    /**
     * 设置引擎日志上传服务器地址
     *
     * @param server
     */
    public void setUploadServer(String server) {
        engineConfig.setLogServer(server);
    }

    /**
     * 设置引擎日志上传间隔时间
     *
     * @param interval
     */
    public void setUploadInterval(int interval) {
        engineConfig.setLogInterval(interval);
    }

    /**
     * 设置启用模拟识别
     *
     * @param useMock
     */
    public void setUseMock(boolean useMock) {
        asrParams.setUseMock(useMock);
    }

    /**
     * 设置data数据(pcm)，用于模拟识别
     *
     * @param data
     */
    public void setData(byte[] data) {
        asrParams.setData(data);
    }

    /**
     * 设置模拟识别是否模拟实时录音速度
     *
     * @param isSimulateRtSpeed
     */
    public void setIsSimulateSpeed(boolean isSimulateRtSpeed) {
        asrParams.setSimulateSpeed(isSimulateRtSpeed);
    }

    /**
     * 设置使用强制识别输出接口
     *
     * @param isForceout
     */
    public void setUseForceout(boolean isForceout) {
        asrParams.setUseForceOut(isForceout);
    }

    /**
     * 是否单独线程处理引擎返回的结果
     *
     * @param useIndividualThread
     */
    public void setUseIndividualThread(boolean useIndividualThread) {
        // The flag is stored through setDebug on the engine config.
        engineConfig.setDebug(useIndividualThread);
    }

    /**
     * 设置是否使用自定义feed
     *
     * @param useCustomFeed
     */
    public void setUseCustomFeed(boolean useCustomFeed) {
        asrParams.setUseCustomFeed(useCustomFeed);
    }

    /**
     * 强制断句节点的置信度条件
     *
     * @param forcecloseConfCond
     */
    public void setUseConf(boolean forcecloseConfCond) {
        asrParams.setUseConfDnn(forcecloseConfCond);
    }

    /**
     * 强制断句节点的拼音条件
     *
     * @param forcecloseCriPinyinCond
     */
    public void setUsePinyin(boolean forcecloseCriPinyinCond) {
        asrParams.setUsePinyin(forcecloseCriPinyinCond);
    }

    /**
     * 拒识相关置信度
     *
     * @param confirmscore
     */
    public void setConfirmScore(float confirmscore) {
        asrParams.setConfirmScore(confirmscore);
    }

    /**
     * 拒识相关置信度
     *
     * @param rejectscore
     */
    public void setCancelScore(float rejectscore) {
        asrParams.setCancelScore(rejectscore);
    }

    /**
     * 设置动态语法slot名称
     *
     * @param dynamicSlotName
     */
    public void setSlotName(String[] dynamicSlotName) {
        asrParams.setSlotName(dynamicSlotName);
    }

    /**
     * 设置动态语法slot取值
     *
     * @param dynamicSlotContent
     */
    public void setSlotContent(String[] dynamicSlotContent) {
        asrParams.setSlotContent(dynamicSlotContent);
    }

    /**
     * 通用识别,设置用户词资源名
     *
     * @param resourceNames
     */
    public void setResName(String resourceNames) {
        asrParams.setResName(resourceNames);
    }

    /**
     * 设置grammar资源的id
     *
     * @param gramId grammar资源id
     */
    public void setGrammarId(String gramId){
        asrParams.setGrammarRecordId(gramId);
    }
    /**
     * 设置contextId
     *
     * @param contextId
     */
    public void setContextId(String contextId) {
        asrParams.setContextId(contextId);
    }


    /**
     * 设置设备相关信息参数
     *
     * @param deviceInfo 设备信息
     */
    public void setDeviceInfo(JSONObject deviceInfo) {
        asrParams.setDeviceInfo(deviceInfo);
    }

    /**
     * 设置设备id
     *
     */
    public void setDeviceId(String deviceId) {
        asrParams.setDeviceId(deviceId);
    }

    /**
     * engine is busy or not
     * @return true if engine is busy,otherwise,false
     */
    public boolean isBusy() {
        // Reflects start, cancel, destroy and the error and last-result callbacks; see busy.
        return busy;
    }
}

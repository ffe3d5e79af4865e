/*
 * Runs mixed local and cloud speech recognition through one SpeechEngine that holds two configs,
 * engineConfig for local and cloudConfig for cloud, and two param sets, asrParams and cloudParams.
 * Setters before init record the bin names and their flags. init copies the keys into both
 * configs, fills in default cloud servers if none are set, builds the option list and
 * AsrRecBinConfig, and initialises the engine with an adapter. start launches both sides with both
 * param sets. The busy flag is true from start until a final result, an error, cancel or destroy.
 * Policy setters such as thresholds, preference, domains and merge rule go straight to the engine.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.IMergeRule;
import com.quavador.engineconfig.AsrRecBinConfig;
import com.quavador.local.CloudDialogParams;
import com.quavador.local.LocalAsrParams;
import com.quavador.common.AILog;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

import java.io.File;

public class AIMixASREngine {

    public static final String TAG = AIMixASREngine.class.getName();

    private SpeechEngine speechEngine;
    private AIEngineConfig engineConfig;
    private AIEngineConfig cloudConfig;
    private LocalAsrParams asrParams;
    private CloudDialogParams cloudParams;
    private String netBin;
    private String cmdNetBin;
    private String resBin;
    /**
     * When a flag is true, its net bin is left out of the option list, but its path is still set
     * on the bin config.
     */
    private boolean netBinFlag;
    private boolean cmdNetBinFlag;
    private String dbable;

    private AIMixASREngine() {
        engineConfig = new AIEngineConfig(null,true);
        cloudConfig = new AIEngineConfig(null,true);
        asrParams = new LocalAsrParams();
        cloudParams = new CloudDialogParams();
        speechEngine = new SpeechEngine();
    }

    @Deprecated
    public static AIMixASREngine getInstance() {
        return new AIMixASREngine();
    }

    public static AIMixASREngine createInstance() {
        return new AIMixASREngine();
    }

    public void init(Context context, AIASRListener listener, String appKey, String secretKey) {
        cloudConfig.setContext(context);
        cloudConfig.setAppKey(appKey);
        cloudConfig.setSecretKey(secretKey);
        cloudConfig.setLogKey(dbable);
        // The default server list is used only when none is set, so setServer must run before init
        // to take effect.
        if (TextUtils.isEmpty(cloudConfig.getCloudServers())) {
            cloudConfig.setCloudServers("ws://s.api.acme.example:1028,ws://s.api.acme.example:80");
        }
        engineConfig.setContext(context);
        engineConfig.setAppKey(appKey);
        engineConfig.setSecretKey(secretKey);
        engineConfig.setLogKey(dbable);

        String[] resBins = null;
        // When either name is empty, the options stay null, but init still builds the bin config
        // and starts the engine.
        if (TextUtils.isEmpty(netBin) || TextUtils.isEmpty(resBin)) {
            AILog.d("Acme Error", "asr res/net bin file name not set!");
        }
        else {
            // For example, with both flags false and all three names set, the options are {netBin,
            // cmdNetBin, resBin}; with both flags true, only {resBin} is left.
            if (netBinFlag || TextUtils.isEmpty(netBin)) {
                if (cmdNetBinFlag || TextUtils.isEmpty(cmdNetBin)) {
                    resBins = new String[]{resBin};
                } else {
                    resBins = new String[]{cmdNetBin, resBin};
                }
            } else {
                if (cmdNetBinFlag || TextUtils.isEmpty(cmdNetBin)) {
                    resBins = new String[]{netBin, resBin};
                } else {
                    resBins = new String[]{netBin, cmdNetBin, resBin};
                }
            }
        }

        engineConfig.setOptions(resBins);
        AsrRecBinConfig asrBinConfig = new AsrRecBinConfig();
        // The cmd net path is attached only when a net bin is also named.
        if (!TextUtils.isEmpty(netBin)) {
            asrBinConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + netBin);
            if (!TextUtils.isEmpty(cmdNetBin)) {
                asrBinConfig.setCmdNetBinPath(Util.getResourceDir(context) + File.separator + cmdNetBin);
            }
        }
        // The res path is set in all cases, even when resBin is empty or null.
        asrBinConfig.setResBinPath(Util.getResourceDir(context) + File.separator + resBin);
        engineConfig.setNativeConfig(asrBinConfig);
        // Both configs go to the engine, which keeps the local and cloud sides apart.
        speechEngine.init(new AsrListenerAdapter(listener), engineConfig,cloudConfig);
    }

    public void setListener(AIASRListener listener) {
        speechEngine.setListener(new AsrListenerAdapter(listener));
    }

    public void start() {
        // busy is set before the engine is started, so isBusy is already true while start2 runs.
        busy = true;
        if (speechEngine != null) {
            speechEngine.start2(asrParams, cloudParams);
        }
    }

    public void feedData(byte[] buffer) {
        if (speechEngine != null) {
            speechEngine.feed(buffer);
        }
    }

    public void stopRecording() {
        if (speechEngine != null) {
            // This stops recording through stop, not cancel; busy stays true until the last result
            // or an error arrives.
            speechEngine.stop();
        }
    }

    public void cancel() {
        // cancel clears busy at once, without waiting for any callback.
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
        // Names and flags are reset, so another init needs the bin setters called again.
        netBin = null;
        cmdNetBin = null;
        resBin = null;
        netBinFlag = false;
        cmdNetBinFlag = false;
    }

    public void setLuaResName(String libName) {
        cloudConfig.setLibName(libName);
        engineConfig.setLibName(libName);
    }

    public void setNetBin(String bin) {
        // The one-argument forms always set the flag to false, so the bin is kept in the option
        // list.
        this.setNetBin(bin, false);
    }

    public void setNetBin(String bin, boolean multiNet) {
        this.netBin = bin;
        this.netBinFlag = multiNet;
    }

    public void setCmdNetBin(String bin) {
        this.setCmdNetBin(bin, false);
    }

    public void setCmdNetBin(String bin, boolean cmdMultiNet) {
        this.cmdNetBin = bin;
        this.cmdNetBinFlag = cmdMultiNet;
    }

    public void setResBin(String bin) {
        this.resBin = bin;
    }

    public void setUseCloud(boolean useCloud) {
        // These engine-level settings take effect directly on the engine and do not depend on
        // init.
        speechEngine.setCloudEnable(useCloud);
    }

    public void setServer(String server) {
        cloudConfig.setCloudServers(server);
    }

    public void setDefaultIp(String[][] ip) {
        cloudConfig.setDefaultIps(ip);
    }

    public void setHttpTransferTimeout(int timeout) {
        cloudConfig.setServerTimeout(timeout);
    }

    public void setWaitCloudTimeout(long timeout) {
        speechEngine.setCloudTimeout(timeout);
    }

    public void setDBable(String dbable) {

        this.dbable = dbable;
    }

    public void setDomain(String domain) {
        this.cloudParams.setDomain(domain);

    }

    public void setDlgDomain(String domain) {
        this.cloudParams.setDlgDomain(domain);

    }

    /**
     * The same N-best count goes to both the local and the cloud params.
     */
    public void setNBest(int nBest) {
        this.asrParams.setNbest(nBest);
        this.cloudParams.setNbest(nBest);
    }

    /**
     * The Ath value sets the engine's local threshold, and the Lth value sets its cloud threshold.
     */
    public void setAthThreshold(float threshold) {
        speechEngine.setLocalThreshold(threshold);
    }

    public void setLthThreshold(float threshold) {
        speechEngine.setCloudThreshold(threshold);
    }

    public void setIsRelyOnLocalConf(boolean relyOnLocalConf) {
        speechEngine.setLocalPrefer(relyOnLocalConf);
    }

    public void setIsPreferCloud(boolean isPreferCloud) {
        speechEngine.setCloudPrefer(isPreferCloud);
    }

    public void setSaveAudioPath(String savePath) {

    }

    public void setUserId(String userId) {
        this.asrParams.setUserId(userId);
        this.cloudParams.setUserId(userId);
    }

    public void setRTMode(int mode) {
        this.cloudParams.setVadRestartMode(mode);
    }

    public void setVadEnable(boolean vadEnable) {
        // Local VAD is set in both the local config and the local params; setCloudVadEnable does
        // the same for the cloud side.
        this.engineConfig.setVadEnabled(vadEnable);
        this.asrParams.setVadEnabled(vadEnable);
    }

    public void setCloudVadEnable(boolean cloudVadEnable) {
        this.cloudConfig.setVadEnabled(cloudVadEnable);
        this.cloudParams.setVadEnabled(cloudVadEnable);
    }

    @Deprecated
    public void setVolEnable(boolean volEnable) {
        this.asrParams.setVolEnabled(volEnable);
    }

    public void setNoSpeechTimeOut(int noSpeechTimeOut) {
        this.asrParams.setNoSpeechTimeOut(noSpeechTimeOut);
    }

    public void setMaxSpeechTimeS(int maxSpeechTimeS) {
        this.asrParams.setMaxSpeechTimeS(maxSpeechTimeS);
    }

    public void setSampleRate(AISampleRate sampleRate) {
        // The rate is set on the local VAD config and the local params only; the cloud side is not
        // changed.
        this.engineConfig.getVad().setSampleRate(sampleRate);
        this.asrParams.setSampleRate(sampleRate);
    }

    public void setRes(String res) {
        this.asrParams.setRes(res);
        this.cloudParams.setRes(res);
    }

    public void setUseXbnfRec(boolean useXbnfRec) {
        this.asrParams.setUseXbnfRec(useXbnfRec);
    }

    public void setVadResource(String resource) {
        engineConfig.setVadConfig(resource);
        cloudConfig.setVadConfig(resource);
    }

    public void setPauseTime(int time) {
        // The pause time is given as the VAD mode of both configs.
        engineConfig.setVadMode(time);
        cloudConfig.setVadMode(time);
    }

    public void setUseConf(boolean isUseConf) {
        asrParams.setUseConfDnn(isUseConf);
    }

    public void setUseMock(boolean isUseMock) {
        asrParams.setUseMock(isUseMock);
    }

    public void setEchoWavePath(String echoWavePath) {
        asrParams.setEchoWavePath(echoWavePath);

    }

    public void setData(byte[] data) {
        asrParams.setData(data);
    }

    public void setIsSimulateSpeed(boolean isSimulateSpeed) {
        asrParams.setIsSimulateSpeed(isSimulateSpeed);
    }

    public void setTmpDir(String tmpDir) {
        engineConfig.setLogTmpDir(tmpDir);
        cloudConfig.setLogTmpDir(tmpDir);
    }

    public void setTmpDirMaxSize(int tmpDirMaxSize) {
        engineConfig.setLogMaxSize(tmpDirMaxSize);
        cloudConfig.setLogMaxSize(tmpDirMaxSize);
    }

    public void setUploadEnable(boolean uploadEnable) {
        engineConfig.setUploadEnabled(uploadEnable);
        cloudConfig.setUploadEnabled(uploadEnable);
    }

    public void setUploadServer(String uploadServer) {
        engineConfig.setLogServer(uploadServer);
        cloudConfig.setLogServer(uploadServer);
    }

    public void setUploadInterval(int uploadInterval) {
        engineConfig.setLogInterval(uploadInterval);
        cloudConfig.setLogInterval(uploadInterval);
    }

    public void setNetWorkState(String networkState) {
        // The network state string goes to the engine, which reads it as its network
        // configuration.
        if (speechEngine != null)
            speechEngine.setNetworkConfig(networkState);
    }

    public void setUseIndividualThread(boolean useIndividualThread) {
        engineConfig.setDebug(useIndividualThread);
    }

    public String getInfo(int type) {
        return speechEngine.getParam(type);
    }

    public void setUseCustomFeed(boolean feed) {
        asrParams.setUseCustomFeed(feed);
    }

    public void setMergeRule(IMergeRule rule) {
        speechEngine.setMergeRule(rule);
    }

    public void setContextId(String contextId) {
        asrParams.setContextId(contextId);
    }

    public void setGrammarId(String grammarId) {
        asrParams.setGrammarRecordId(grammarId);
    }

    public void setDeviceId(String deviceId) {
        this.asrParams.setDeviceId(deviceId);
        this.cloudParams.setDeviceId(deviceId);
    }

    public void setUsePinyin(boolean usePinyin) {
        asrParams.setUsePinyin(usePinyin);
    }

    public void setUseForceout(boolean useForceout) {
        asrParams.setUseForceOut(useForceout);
    }

    public void setLocalBetterDomains(String[] domains) {
        speechEngine.setLocalDomains(domains);
    }

    public void setCloudNotGoodAtDomains(String[] domains) {
        speechEngine.setCloudDomains(domains);
    }

    public void putCloudLocalDomainMap(String cloudDomain, String localDomain) {
        speechEngine.putDomainMapping(cloudDomain, localDomain);
    }

    /**
     * Returns true from start until a result marked last, an error, cancel or destroy.
     */
    public boolean isBusy() {
        return busy;
    }

    public void setVersion(String version) {
        cloudParams.setVersion(version);
    }

    /**
     * The adapter writes the enclosing instance's busy field, which is how engine callbacks end a
     * session.
     */
    final class AsrListenerAdapter implements SpeechListener {
        private AIASRListener listener;

        public AsrListenerAdapter(AIASRListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onBeginningOfSpeech() {
            if (listener != null) {
                listener.onBeginningOfSpeech();
            }
        }

        @Override
        public final void onEndOfSpeech() {
            if (listener != null) {
                listener.onEndOfSpeech();
            }
        }

        @Override
        public final void onError(AIError error) {
            // An error ends the session, so busy is cleared before the listener is called.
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
        public final void onResults(AIResult results) {
            // Only the result marked last clears busy; partial results leave it true.
            if (results.last) {
                busy = false;
            }
            if (listener != null) {
                listener.onResults(results);
            }
        }

        @Override
        public final void onBufferReceived(byte[] buffer) {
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
     * The field has package access and starts as false, so a new engine reports not busy.
     */
    boolean busy;

}

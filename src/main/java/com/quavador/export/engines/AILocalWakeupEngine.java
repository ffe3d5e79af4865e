/*
 * Runs a wakeup-word detector on a SpeechEngine2 that uses two model binaries, a net binary and a
 * res binary. Both are always located under the app resource directory. Setters fill the engine
 * config, the model config and the wakeup params, and init resolves both paths, registers the two
 * names as options and starts the engine with an adapter. The adapter forwards every speech event.
 * It also reads JSON results into a record id, an integer wakeup value and a word, and passes on
 * the result's last flag.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.engineconfig.WakeupBinConfig;
import com.quavador.local.LocalWakeupParams;
import com.quavador.common.AIConstant;
import com.quavador.common.AILog;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalWakeupListener;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;


public class AILocalWakeupEngine {
    static final String TAG = AILocalWakeupEngine.class.getName();

    private SpeechEngine2 speechEngine;
    private AIEngineConfig engineConfig;
    private WakeupBinConfig modelConfig;
    private LocalWakeupParams wakeupParams;

    /**
     * The net and res fields hold bare file names, which init joins to the resource directory.
     */
    private String netBin;
    private String resBin;

    private AILocalWakeupEngine() {
        engineConfig = new AIEngineConfig(null, false);
        engineConfig.setUserData("localWakeup");
        modelConfig = new WakeupBinConfig();
        wakeupParams = new LocalWakeupParams();
        speechEngine = new SpeechEngine2();
    }

    @Deprecated
    public static AILocalWakeupEngine getInstance() {
        return new AILocalWakeupEngine();
    }

    public static AILocalWakeupEngine createInstance() {
        return new AILocalWakeupEngine();
    }

    public void init(Context context, AILocalWakeupListener listener, String appKey, String secretKey) {
        engineConfig.setContext(context);
        engineConfig.setAppKey(appKey);
        engineConfig.setSecretKey(secretKey);
        engineConfig.setLogKey(dbable);

        // Missing names are only logged and init carries on; a null name is joined into the path
        // as the text "null".
        if (TextUtils.isEmpty(netBin) || TextUtils.isEmpty(resBin)) {
            AILog.d("Acme Error", "res/net file name not set!");
        }
        // The options are always ordered net first, then res.
        engineConfig.setOptions(new String[]{netBin, resBin});
        // This replaces any path that setNetBin or setResBin wrote to the model config, so only
        // the names matter once init runs. For example, "net.bin" becomes the resource directory,
        // a separator and "net.bin".
        modelConfig.setNetBinPath(Util.getResourceDir(context) + File.separator + netBin);
        modelConfig.setResBinPath(Util.getResourceDir(context) + File.separator + resBin);
        engineConfig.setNativeConfig(modelConfig);
        speechEngine.init(new WakeupListenerAdapter(listener), engineConfig);
        // The wait time is fixed at 50 on every init and is sent with the params on the next
        // start.
        wakeupParams.setWaitTime(50);
    }

    public void setListener(AILocalWakeupListener listener) {
        speechEngine.setListener(new WakeupListenerAdapter(listener));
    }

    public void start() {
        if (speechEngine != null) {
            speechEngine.start(wakeupParams);
        }
    }

    public void stop() {
        if (speechEngine != null) {
            speechEngine.cancel();
        }
    }

    public void destroy() {
        if (speechEngine != null) {
            speechEngine.release();
        }
        // Both names are cleared, so init must not run again until setNetBin and setResBin are
        // called.
        netBin = null;
        resBin = null;
    }

    public void setLuaResName(String libName) {
        engineConfig.setLibName(libName);
    }

    public void setNetBin(String bin) {
        this.netBin = bin;
        // The raw value also goes to the model config, but init overwrites it with the path under
        // the resource directory.
        modelConfig.setNetBinPath(bin);
    }

    public void setResBin(String bin) {
        this.resBin = bin;
        modelConfig.setResBinPath(bin);
    }

    public void setStopOnWakeupSuccess(boolean stopOnWakeupSuccess) {
        wakeupParams.setStopOnWakeupSuccess(stopOnWakeupSuccess);
    }

    public void setWakeupRetMode(int wakeupRetMode) {
        modelConfig.setWakeupRetMode(wakeupRetMode);
    }

    /**
     * The rate goes to both the model config and the per-start params so that the two agree.
     */
    public void setSampleRate(AISampleRate sampleRate) {
        modelConfig.setSampleRate(sampleRate);
        wakeupParams.setSampleRate(sampleRate);
    }

    public void setMaxSpeechTimeS(int maxSpeechTimeS) {
        wakeupParams.setMaxSpeechTimeS(maxSpeechTimeS);
    }

    public void setSaveAudioPath(String savePath) {

    }

    public void setTmpDir(String tmpDir) {
        engineConfig.setLogTmpDir(tmpDir);
    }

    public void setTmpDirMaxSize(int tmpDirMaxSize) {
        engineConfig.setLogMaxSize(tmpDirMaxSize);
    }

    public void setUploadEnable(boolean uploadEnable) {
        // Unlike the DNN engine, this does not touch the Dnn flag.
        engineConfig.setUploadEnabled(uploadEnable);
    }

    public void setUploadServer(String uploadServer) {
        engineConfig.setLogServer(uploadServer);
    }

    public void setUploadInterval(int uploadInterval) {
        engineConfig.setLogInterval(uploadInterval);
    }

    public void setUploadQueueSize(int uploadQueueSize) {
        engineConfig.setLogQueueSize(uploadQueueSize);
    }

    private String dbable;

    public void setDBable(String dbable) {
        this.dbable = dbable;
    }

    public void setUserId(String userId) {
        this.wakeupParams.setUserId(userId);
    }

    public void setDeviceId(String deviceId) {
        this.wakeupParams.setDeviceId(deviceId);
    }

    @Deprecated
    public void setVolEnable(boolean volEnable) {
        wakeupParams.setVolEnabled(volEnable);
    }

    public void setUseMock(boolean useMock) {
        wakeupParams.setUseMock(useMock);
    }

    public void setData(byte[] data) {
        wakeupParams.setData(data);
    }

    /**
     * The buffer goes straight to the engine, with no copy or size check here.
     */
    public void feedData(byte[] buffer) {
        if (speechEngine != null) {
            speechEngine.feed(buffer);
        }
    }

    public void setUseCustomFeed(boolean feed) {
        wakeupParams.setUseCustomFeed(feed);
    }

    public void setIsSimulateSpeed(boolean isSimulateSpeed) {
        wakeupParams.setIsSimulateSpeed(isSimulateSpeed);
    }

    public void setEchoWavePath(String echoWavePath) {
        wakeupParams.setEchoWavePath(echoWavePath);
    }

    public void setUseIndividualThread(boolean useIndividualThread) {
        engineConfig.setDebug(useIndividualThread);
    }

    /**
     * Each callback is skipped when the listener is null; here speech begin and end are forwarded
     * as well.
     */
    final class WakeupListenerAdapter implements SpeechListener {
        private AILocalWakeupListener listener;

        public WakeupListenerAdapter(AILocalWakeupListener listener) {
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
            if (results.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                try {
                    JSONObject jsonObject = new JSONObject(results.getResultObject().toString());
                    String recordId = jsonObject.optString("recordId");
                    // getJSONObject throws if "result" is missing, which skips the listener call;
                    // a missing wakeupValue gives 0 and a missing word gives "".
                    int wakeupValue = jsonObject.getJSONObject("result").optInt("wakeupValue");
                    String wakeupWord = jsonObject.getJSONObject("result").optString("wakeupWord");
                    if (listener != null) {
                        // results.isLast() is passed through, so the listener can tell the final
                        // result of a run from the ones before it.
                        listener.onWakeup(recordId, wakeupValue, wakeupWord, results.isLast());
                    }
                } catch (JSONException e) {
                    // A parse failure or a missing result object is only printed, and the
                    // listener is not called.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void onBufferReceived(byte[] buffer) {
            if (listener != null) {
                listener.onBufferReceived(buffer);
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

}

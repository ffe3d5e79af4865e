/*
 * Runs a wakeup-word detector on Android by wrapping a SpeechEngine2 that is driven by a single
 * DNN model binary. Setters called before init fill three holders: the engine config with keys,
 * log upload and library name, the model config with the resolved binary path, and the wakeup
 * params that go out on each start. init resolves the model path, attaches the model config and
 * initialises the engine with an adapter that turns engine callbacks into AILocalWakeupDnnListener
 * calls. After that, start, stop, feedData and destroy forward to the engine, and the adapter
 * turns each JSON result into a record id, a confidence and a wakeup word.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.engineconfig.DnnBinConfig;
import com.quavador.local.DnnWakeupParams;
import com.quavador.common.AIConstant;
import com.quavador.common.AILog;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalWakeupDnnListener;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AILocalWakeupDnnEngine {
    static final String TAG = AILocalWakeupDnnEngine.class.getName();

    private SpeechEngine2 speechEngine;
    private AIEngineConfig engineConfig;
    private DnnBinConfig modelConfig;
    private DnnWakeupParams wakeupParams;

    /**
     * Holds either a path that has a parent directory or a bare file name; only init reads it, and
     * destroy sets it back to null.
     */
    private String modelFile;

    /**
     * All collaborators are created here so that any setter can run before init; the user data tag
     * is fixed for every instance.
     */
    private AILocalWakeupDnnEngine() {
        engineConfig = new AIEngineConfig(null, false);
        engineConfig.setUserData("localWakeup");
        modelConfig = new DnnBinConfig();
        wakeupParams = new DnnWakeupParams();
        speechEngine = new SpeechEngine2();
    }

    /**
     * Like createInstance, this builds a new object on every call, so two callers never share an
     * engine.
     */
    @Deprecated
    public static AILocalWakeupDnnEngine getInstance() {
        return new AILocalWakeupDnnEngine();
    }
    
    public static AILocalWakeupDnnEngine createInstance() {
        return new AILocalWakeupDnnEngine();
    }

    /**
     * The model file must be set through setResBin or setResBinPath first, because new File(null)
     * throws NullPointerException before any check is reached.
     */
    public void init(Context context, AILocalWakeupDnnListener listener, String appKey, String secretKey) {
        engineConfig.setContext(context);
        engineConfig.setAppKey(appKey);
        engineConfig.setSecretKey(secretKey);
        // The current value of dbable is copied into the config here, so a later setDBable changes
        // only the field.
        engineConfig.setLogKey(dbable);

        String resBinPath = null;
        // a name with a parent directory is used as a full path, a bare name is looked up in the resource dir
        if (null != new File(modelFile).getParent()) {
            // For example, "/sdcard/m.bin" has the parent "/sdcard" and is used only if it exists;
            // otherwise resBinPath stays null and null is what the model config receives.
            if (new File(modelFile).exists()) {
                resBinPath = this.modelFile;
            } else {
                AILog.d(TAG, "Model file :" + this.modelFile + " not found !!");
            }
        } else {
            if (TextUtils.isEmpty(this.modelFile)) {
                AILog.d("Acme Error", "res file name not set!");
            }
            // Only the bare-name branch registers the name as the single option entry; a full path
            // is never passed as an option.
            engineConfig.setOptions(new String[]{this.modelFile});
            // For example, the name "wk.bin" becomes the resource directory, a separator and
            // "wk.bin"; this path is not checked for existence.
            resBinPath = Util.getResourceDir(context) + File.separator + modelFile;
        }
        modelConfig.setResBinPath(resBinPath);
        engineConfig.setNativeConfig(modelConfig);
        // A null listener is accepted, because the adapter checks for null before each call.
        speechEngine.init(new DnnListenerAdapter(listener), engineConfig);
        // The wait time is always reset to 50 here, and it reaches the engine only with the params
        // on the next start.
        wakeupParams.setWaitTime(50);
    }

    /**
     * A new adapter replaces the one given in init, so events that arrive afterwards go only to
     * the new listener.
     */
    public void setListener(AILocalWakeupDnnListener listener) {
        speechEngine.setListener(new DnnListenerAdapter(listener));
    }

    public void start() {
        if (speechEngine != null) {
            // The params object is read at start, so setters called between runs apply from the
            // next start.
            speechEngine.start(wakeupParams);
        }
    }

    public void stop() {
        if (speechEngine != null) {
            // Stopping cancels the running session through cancel.
            speechEngine.cancel();
        }
    }

    public void destroy() {
        if (speechEngine != null) {
            speechEngine.release();
        }
        // After destroy, init needs a new model file name, or it fails on new File(null).
        modelFile = null;
    }

    public void setLuaResName(String libName) {
        engineConfig.setLibName(libName);
    }

    public void setResBinPath(String bin) {
        // Both setters write the same field; init decides whether the value is a full path or a
        // bare name.
        this.modelFile = bin;
    }

    public void setResBin(String bin) {
        this.modelFile = bin;
    }

    public void setStopOnWakeupSuccess(boolean stopOnWakeupSuccess) {
        wakeupParams.setStopOnWakeupSuccess(stopOnWakeupSuccess);
    }

    public void setMaxSpeechTimeS(int maxSpeechTimeS) {
        wakeupParams.setMaxSpeechTimeS(maxSpeechTimeS);
    }

    public void setSaveAudioPath(String savePath) {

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

    public void setUseCustomFeed(boolean feed) {
        wakeupParams.setUseCustomFeed(feed);
    }

    public void feedData(byte[] buffer) {
        if (speechEngine != null) {
            // The bytes are passed on as they are, with no copying or length check here.
            speechEngine.feed(buffer);
        }
    }

    public void setTmpDir(String tmpDir) {
        engineConfig.setLogTmpDir(tmpDir);
    }

    public void setTmpDirMaxSize(int tmpDirMaxSize) {
        engineConfig.setLogMaxSize(tmpDirMaxSize);
    }

    public void setUploadEnable(boolean uploadEnable) {
        // The Dnn flag is always set to true, whatever is passed; only the upload flag follows the
        // argument.
        engineConfig.setDnnEnabled(true);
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

    public void setEchoWavePath(String echoWavePath) {
        wakeupParams.setEchoWavePath(echoWavePath);
    }

    public void setThreshold(float threshold) {
        wakeupParams.setThreshold(threshold);
    }

    public void setWords(String[] words) {
        wakeupParams.setWords(words);
    }

    public void setUseMock(boolean useMock) {
        wakeupParams.setUseMock(useMock);
    }

    public void setData(byte[] data) {
        wakeupParams.setData(data);
    }

    public void setIsSimulateSpeed(boolean isSimulateSpeed) {
        wakeupParams.setIsSimulateSpeed(isSimulateSpeed);
    }

    public void setUseIndividualThread(boolean useIndividualThread) {
        engineConfig.setDebug(useIndividualThread);
    }

    /**
     * Each callback does nothing when the wrapped listener is null, so events can be dropped
     * without error.
     */
    final class DnnListenerAdapter implements SpeechListener {
        private AILocalWakeupDnnListener listener;

        public DnnListenerAdapter(AILocalWakeupDnnListener listener) {
            this.listener = listener;
        }

        /**
         * Speech begin and end events are consumed here, so the DNN listener never receives them.
         */
        @Override
        public final void onBeginningOfSpeech() {

        }

        @Override
        public final void onEndOfSpeech() {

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
            // Results of any type other than JSON are dropped without notice.
            if (results.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                try {
                    JSONObject jsonObject = new JSONObject(results.getResultObject().toString());
                    String recordId = jsonObject.optString("recordId");
                    // getJSONObject throws if "result" is missing, which skips the listener call;
                    // a missing confidence gives NaN, and a missing word gives "". For example,
                    // {"recordId":"r1","result":{"confidence":0.82,"wakeupWord":"w"}} becomes
                    // onWakeup("r1", 0.82, "w").
                    double confidence = jsonObject.getJSONObject("result").optDouble("confidence");
                    String wakeupWord = jsonObject.getJSONObject("result").optString("wakeupWord");
                    if (listener != null) {
                        listener.onWakeup(recordId, confidence, wakeupWord);
                    }
                } catch (JSONException e) {
                    // A parse failure or a missing result object is only printed, and the
                    // listener gets no onWakeup for that result.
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
            // The ready event is logged before it is forwarded, even when no listener is set.
            AILog.log(TAG, "onReadyForSpeech");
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

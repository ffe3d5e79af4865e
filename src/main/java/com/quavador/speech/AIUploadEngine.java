/*
 * A singleton that runs a native AIEngine in upload mode to post JSON records. The setters only
 * store upload settings in config, so they take effect only when called before init, which passes
 * the config string to engine.init. init also disables cloud, copies the lua library and enables
 * upload, then reports the current network state as "WIFI" or "NULL". postJSON sends the JSON
 * bytes through aiengine_opt with option code 5. destroy releases the native engine.
 */
package com.quavador.speech;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.common.AILog;
import com.quavador.common.Util;

import java.io.File;

import org.json.JSONObject;

public class AIUploadEngine {
    public static final String TAG = AIUploadEngine.class.getSimpleName();
    private AIEngineConfig config;
    private AIEngine engine;
    private static AIUploadEngine instance;

    private AIUploadEngine(Context context){
        config = new AIEngineConfig(context,false);
    }

    public static AIUploadEngine getInstance(Context context){
        if(instance == null){
            instance = new AIUploadEngine(context);
        }
        return instance;
    }

    /**
     * Only logs an error when init has not run or json is null. The aiengine_opt result is checked
     * only for -1, which is logged as a failed upload.
     */
    public void postJSON(JSONObject json) {
        if (engine != null && json != null) {
            AILog.debug(TAG, "post:" + json.toString());
            byte[] input = json.toString().getBytes();
            long ret = AIEngine.aiengine_opt(this.engine.getHandle(),
                    5, input,
                    input.length);
            if (ret == -1) {
                AILog.error(TAG, "upload result failed");
                return;
            }
        } else {
            AILog.error(TAG, "post log failed!");
        }
    }

    /**
     * This and the setters below change config only; they reach the engine solely through init.
     */
    public void setTmpDir(String dir) {
        config.setLogTmpDir(dir);
    }

    public void setTmpDirMaxSize(int size) {
        config.setLogMaxSize(size);
    }

    public void setUploadServer(String server) {
        config.setLogServer(server);
    }

    public void setUploadInterval(int interval) {
        config.setLogInterval(interval);
    }

    public void setUploadQueueSize(int size) {
        config.setLogQueueSize(size);
    }

    public void setUploadDnnEnable(boolean enable) {
        config.setDnnEnabled(enable);
    }

    /**
     * Passes the raw bytes of the state string to the engine as an option. The call is ignored
     * before init, and for null or empty states.
     */
    public void setNetWorkState(String state) {
        if (engine != null && !TextUtils.isEmpty(state)) {
            engine.setOption(state.getBytes());
        }
    }

    public void init() {
        config.disableCloud();
        engine = new AIEngine();
        Util.copyResource(config.getContext(), config.getLibName());
        config.setLuaPath(Util.getResourceDir(config.getContext())
                + File.separator + config.getLibName());
        config.setUploadEnabled(true);
        AILog.debug(TAG,config.toString());
        engine.init(config.toString(),config.getContext());

        // Runs after engine.init so the option reaches an initialized engine. Any state for which
        // isWifiConnected is false is reported as "NULL".
        if (Util.isWifiConnected(config.getContext())) {
            setNetWorkState("WIFI");
        } else {
            setNetWorkState("NULL");
        }
    }

    public void setDBable(String logKey) {
        config.setLogKey(logKey);
    }

    public void destroy() {
        if (engine != null) {
            engine.delete();
        }
    }
}

/*
 * A lazily created singleton that runs a native AIEngine with the cloud module off, and uses it to
 * check or perform authorization with an activation key. init must run first. It sets the keys and
 * the serial-number paths, prepares the provision file, copies the lua library, starts the engine
 * and stores the activation key. isAuthed and doAuth then send that key as JSON through
 * aiengine_opt, with option codes 10 and 11. A reply holding a "success" key counts as authorized,
 * and doAuth also reports the outcome to the registered listener. destroy releases the native
 * engine.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Environment;

import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.common.AILog;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIAuthListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists per process, so the Context given on the first getInstance call is the
 * one kept in config.
 */
public class AIAuthEngine {
    public static final String TAG = "AIAuthEngine";
    private JSONObject authParams;
    private AIEngineConfig config;
    private AIEngine engine;
    private AIAuthListener listener;
    private static AIAuthEngine instance;

    private AIAuthEngine(Context context){
        config = new AIEngineConfig(context,false);
    }

    /**
     * Later calls ignore their context argument and return the instance created first.
     */
    public static AIAuthEngine getInstance(Context context){
        if(instance == null){
            instance = new AIAuthEngine(context);
        }
        return instance;
    }

    /**
     * Checks status without notifying the listener. It returns false when init has not created the
     * engine, when the native call returns -1, or when the reply is not JSON or has no success
     * key.
     */
    public boolean isAuthed() {
        if(null == engine){
            AILog.error(TAG, "Pls init engine first!");
            return false;
        }
        boolean isAuthed = false;
        // The native call writes its reply back into this same buffer, since the reply is read
        // from input afterwards. So the request JSON is copied into a fixed 1024-byte array rather
        // than passed as the bare string bytes.
        byte[] input = new byte[1024];
        byte[] data = authParams.toString().getBytes();
        System.arraycopy(data, 0, input, 0, data.length);
        long authRet = AIEngine.aiengine_opt(this.engine.getHandle(),
                10,
                input, input.length);
        if (authRet == -1) {
            AILog.error(TAG, "opt: 10 not support!");
            return false;
        }
        String authInfo=new String(input);
        AILog.debug(TAG,authInfo);
        try {
            JSONObject jsonAuth = new JSONObject(authInfo);
            // Only the presence of the key matters; its value is never checked.
            if (jsonAuth.has("success")) {
                isAuthed = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isAuthed;
    }

    public void setOnAuthListener(AIAuthListener listener){
        this.listener = listener;
    }

    /**
     * Sends the same request as isAuthed but with option code 11. When a listener is set, every
     * exit reports to it: onAuthSuccess for a success key, otherwise onAuthFailed with the reason
     * text.
     */
    public boolean doAuth() {
        if(null == engine){
            String authInfo="Please init engine first!";
            AILog.error(TAG,authInfo);
            if(null != listener){
                listener.onAuthFailed(authInfo);
            }
            return false;
        }
        boolean isAuthed = false;
        byte[] input = new byte[1024];
        byte[] data = authParams.toString().getBytes();
        System.arraycopy(data, 0, input, 0, data.length);
        long authRet = AIEngine.aiengine_opt(this.engine.getHandle(),
                11, input, input.length);
        if (authRet == -1) {
            String authInfo="opt: 11 not support!";
            AILog.error(TAG, authInfo);
            if(null != listener){
                listener.onAuthFailed(authInfo);
            }
            return false;
        }
        String authInfo=new String(input);
        AILog.debug(TAG,authInfo);
        try {
            JSONObject jsonAuth = new JSONObject(authInfo);
            if (jsonAuth.has("success")) {
                isAuthed = true;
            }else {
                // The whole JSON reply becomes the failure message passed to the listener.
                authInfo = jsonAuth.toString();
                AILog.warn(TAG, authInfo);
            }
        } catch (JSONException e) {
            // A reply that is not JSON is reported with a fixed failure message instead of the raw
            // text.
            authInfo = "授权失败";
            e.printStackTrace();
        }
        if(isAuthed){
            if(null != listener){
                listener.onAuthSuccess();
            }
        }else{
            if(null != listener){
                listener.onAuthFailed(authInfo);
            }
        }
        return isAuthed;
    }

    /**
     * Must be called before isAuthed or doAuth. productId goes into the app key and profileId into
     * the secret key.
     */
    public void init(String productId, String profileId, String activationKey) throws FileNotFoundException {
        config.setAppKey(productId);
        config.setSecretKey(profileId);
        //开启或关闭cloud模块
        config.disableCloud();
        // Serial-number locations are joined with commas, resource dir first. With storage mounted
        // the value becomes, for example, "<resdir>/.serialNum,<storage root>/.serialNum";
        // otherwise only the first path is kept.
        String tmpdir = Util.getResourceDir(config.getContext()) + File.separator + ".serialNum";
        String extPath = null;
        String serialNumPath = tmpdir;
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
            try {
                extPath = Environment.getExternalStorageDirectory()
                        .getCanonicalPath();
                // If resolving the canonical path throws, only the resource-dir path is used.
                serialNumPath += "," + extPath + File.separator + ".serialNum";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        config.setSerialNumber(serialNumPath);

        // A -1 from prepare aborts before the engine is created. On a first init, engine then
        // stays null, and isAuthed and doAuth fail with their init-first message.
        if (config.getProvisionFile().prepare(config.getContext()) == -1) {
            throw new FileNotFoundException("70913证书文件准备失败，请检查provision.file文件是否存放在assets目录下");
        }
        engine = new AIEngine();
        //初始化lua脚本文件
        Util.copyResource(config.getContext(), config.getLibName());
        config.setLuaPath(Util.getResourceDir(config.getContext())
                + File.separator + config.getLibName());
        AILog.debug(TAG,config.toString());
        // The engine receives the config as a string at this point, so later changes to config are
        // not passed to it here.
        engine.init(config.toString(), config.getContext());

        // The activation key is the only field of the JSON that isAuthed and doAuth send.
        authParams = new JSONObject();
        try {
            authParams.put("activationKey", activationKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This only changes config, so it must be called before init for the log key to reach
     * engine.init.
     */
    public void setDBable(String logKey) {
        config.setLogKey(logKey);
    }

    /**
     * Releases the native engine, but the field and the singleton stay set.
     */
    public void destroy() {
        if (engine != null) {
            engine.delete();
        }
    }
}

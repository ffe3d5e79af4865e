/*
 * Collects engine settings through setters and turns them into one JSON string for the native
 * engine. toString rebuilds that JSON on every call with buildConfigJson, which always writes the
 * keys, provision path and lua path. It then adds the native, vad, cloud, prof and upload sections
 * only when each one applies. Context and the provision manager must be set before toString,
 * because the provision path is built from the context. Building the JSON also changes state: a
 * non-null native config turns cloudEnabled off for good.
 */
package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.engineconfig.BaseBinConfig;
import com.quavador.common.Util;
import com.quavador.common.AILog;
import com.quavador.vad.VadConfig;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class AIEngineConfig {
    private Context context;
    /**
     * Stays null unless the constructor ran in VAD mode and a VAD resource name was found; every
     * VAD setter below does nothing while it is null.
     */
    private VadConfig vad = null;
    private BaseBinConfig nativeConfig = null;
    private ProvisionManager provisionFile;
    private String appKey = "";
    private String secretKey = "";
    private String serialNumber = "";
    private String luaPath = "";
    private String libName = "aiengine.lub";

    private boolean uploadEnabled = false;
    private String logTmpDir = "";
    private String logServer = "http://log.voice-sdk.example/bus";
    /**
     * 100 MiB, that is 104,857,600 bytes.
     */
    private int logMaxSize = 1024 * 1024 * 100;
    private int logInterval = 1000;
    private int logQueueSize = 10;
    private boolean dnnEnabled = false;
    /**
     * Profiling defaults to the build flag; setLogKey can turn it on or reset it.
     */
    private boolean profEnabled = EngineConfig.EXTERNAL_BUILD_LAYOUT;
    private String logOutput = "";

    private boolean cloudEnabled = true;
    private String cloudServers = "ws://cloud.voice-sdk.example:1028,ws://cloud.voice-sdk.example:80";
    /**
     * Each row maps row[0] to row[1] under "defaultIp", so each row needs at least two entries;
     * any later entries are ignored.
     */
    private String[][] defaultIps = null;
    private int connectTimeout = 15;
    private int serverTimeout = 60;
    private int sendTimeout = 20;
    private int recvTimeout = 20;

    private String userData;

    private String[] options;
    private boolean debug = false;

    public AIEngineConfig(Context context, boolean vadMode) {
        this.context = context;
        // With vadMode false, vad stays null and no "vad" section is ever written.
        if (vadMode) {
            VadConfig vadConfig = new VadConfig();
            // 检测本地是否有vad的资源
            if (!TextUtils.isEmpty(vadConfig.getResName())) {
                vad = vadConfig;
                vadConfig.setEnable(1);
            } else {
                // This disabled config is not kept, so vad stays null and isVadRunning reports
                // false.
                vadConfig.setEnable(0);
            }
        }
        // A null key never matches, so this only resets profEnabled to the build default and
        // leaves logOutput empty.
        setLogKey(null);
        this.provisionFile = new ProvisionManager();
    }

    /**
     * profConfig
     *
     * @return JSONObject
     */
    private JSONObject buildProfConfig() {
        JSONObject profConfig = new JSONObject();
        // Boolean flags go to the engine as 1 or 0, not as JSON booleans.
        JsonUtil.put(profConfig, "enable", profEnabled ? 1 : 0);
        JsonUtil.put(profConfig, "output", logOutput);
        return profConfig;
    }

    /**
     * uploadConfig
     */
    private JSONObject buildUploadConfig() {
        JSONObject uploadConfig = new JSONObject();
        JsonUtil.put(uploadConfig, "enable", uploadEnabled ? 1 : 0);
        JsonUtil.put(uploadConfig, "tmpdir", logTmpDir);
        JsonUtil.put(uploadConfig, "tmpdirMaxSize", logMaxSize);
        JsonUtil.put(uploadConfig, "server", logServer);
        JsonUtil.put(uploadConfig, "interval", logInterval);
        JsonUtil.put(uploadConfig, "dnnEnable", dnnEnabled ? 1 : 0);
        JsonUtil.put(uploadConfig, "queueSize", logQueueSize);
        return uploadConfig;
    }


    /**
     * cloudConfig
     *
     * @return JSONObject
     */
    private JSONObject buildCloudConfig() {
        JSONObject cloudConfig = new JSONObject();
        JsonUtil.put(cloudConfig, "server", cloudServers);

        // The defaultIp object is added only for a non-empty array; if two rows share a key, the
        // later row overwrites the earlier.
        if (defaultIps != null && defaultIps.length > 0) {
            JSONObject defaultIpJson = new JSONObject();
            for (String[] it : defaultIps) {
                try {
                    defaultIpJson.put(it[0], it[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            JsonUtil.put(cloudConfig, "defaultIp", defaultIpJson);
        }
        JsonUtil.put(cloudConfig, "serverTimeout", serverTimeout);
        JsonUtil.put(cloudConfig, "connectTimeout", connectTimeout);
        JsonUtil.put(cloudConfig, "sendTimeout", sendTimeout);
        JsonUtil.put(cloudConfig, "recvTimeout", recvTimeout);
        return cloudConfig;
    }

    /**
     * configJson
     *
     * @return JSONObject
     */
    private JSONObject buildConfigJson() {
        JSONObject configJson = new JSONObject();

        JsonUtil.put(configJson, "appKey", appKey);
        JsonUtil.put(configJson, "secretKey", secretKey);
        JsonUtil.put(configJson, "provision", provisionFile.getProvisionPath(context));
        JsonUtil.put(configJson, "serialNumber", serialNumber);
        JsonUtil.put(configJson, "luaPath", luaPath);

        // This assignment persists on the instance, so after a native config has been set, cloud
        // stays off even if the native config is later cleared.
        if (nativeConfig != null) {
            cloudEnabled = false;
        }

        if (nativeConfig != null) {
            JsonUtil.put(configJson, "native", nativeConfig.toJson());
        }

        if (vad != null) {
            JsonUtil.put(configJson, "vad", vad.toJson());
        }

        // Example: a default instance with no native config emits "cloud"; once setNativeConfig
        // gets a non-null value, or disableCloud is called, the section is left out.
        if (cloudEnabled) {
            JsonUtil.put(configJson, "cloud", buildCloudConfig());
        }

        if (profEnabled) {
            JsonUtil.put(configJson, "prof", buildProfConfig());
        }

        // The upload fields such as tmpdir and server are sent only when uploading is on;
        // otherwise their values are never used.
        if (uploadEnabled) {
            JsonUtil.put(configJson, "upload", buildUploadConfig());
        }

        return configJson;
    }

    @Override
    public final String toString() {
        // Nothing is cached, so setters called after one toString show up in the next one.
        return buildConfigJson().toString();
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return context;
    }

    public final void setLuaPath(String path) {
        this.luaPath = path;
    }

    public final void setResourcePath(String path) {
        setLuaPath(path);
    }

    public final void setLibName(String libName) {
        this.libName = libName;
    }

    public final String getLibName() {
        return this.libName;
    }

    public final String getResourceName() {
        return getLibName();
    }

    /**
     * A matching key forces profiling on. With a context it also writes profiler output to a log
     * file in the external cache dir and switches AILog to file logging; without a context the
     * output stays empty. Any other key, null included, sets profEnabled back to the build default
     * but leaves logOutput and file logging as they were.
     */
    public final void setLogKey(String logKey) {
        if (TextUtils.equals(logKey, "i am a partner of quavador")) {
            profEnabled = true;
            if (context == null) logOutput = "";
            else {
                logOutput = Util.getExternalCacheDir(context) + File.separator
                        + "aiengine.log";
                AILog.logToFile = true;
                AILog.openLogFile(context, "android.log");
            }
        } else {
            profEnabled = EngineConfig.EXTERNAL_BUILD_LAYOUT;
        }
    }

    public final void disableCloud() {
        cloudEnabled = false;
    }

    public final VadConfig getVad() {
        return vad;
    }

    public final VadConfig getVadResource() {
        return getVad();
    }

    public final void setVadMode(int mode) {
        if (vad != null) {
            // The mode value is stored as the VAD pause time.
            vad.setPauseTime(mode);
        }
    }

    public final void setVadConfig(String name) {
        if (vad != null) {
            vad.setResName(name);
        }
    }

    public final void setNativeConfig(BaseBinConfig config) {
        this.nativeConfig = config;
    }

    public final void setServerTimeout(int timeout) {
        this.serverTimeout = timeout;
    }

    public final void setAppKey(String key) {
        this.appKey = key;
    }

    public final void setSecretKey(String key) {
        this.secretKey = key;
    }

    public final ProvisionManager getProvisionFile() {
        return provisionFile;
    }

    public final void setSerialNumber(String serialnumber) {
        this.serialNumber = serialnumber;
    }

    public final void setVadEnabled(boolean vadEnable) {
        if (vad != null) {
            vad.setEnable(vadEnable ? 1 : 0);
        }
    }

    public final boolean isVadRunning() {
        // Only reads the stored enable flag, which is 1 after construction when a resource was
        // found or after setVadEnabled(true).
        if (vad != null && vad.getEnable() == 1) {
            return true;
        }
        return false;
    }

    public final boolean isVadEnabled() {
        return isVadRunning();
    }

    public final String getCloudServers() {
        return cloudServers;
    }

    public final void setCloudServers(String cloudServers) {
        this.cloudServers = cloudServers;
    }

    /**
     * The array is kept by reference, so later changes to it show up in the next toString.
     */
    public final void setDefaultIps(String[][] ips) {
        this.defaultIps = ips;
    }

    public final void setUploadEnabled(boolean uploadEnabled) {
        this.uploadEnabled = uploadEnabled;
    }

    public final void setDnnEnabled(boolean dnnEnabled) {
        this.dnnEnabled = dnnEnabled;
    }

    public final void setLogTmpDir(String tmpdir) {
        this.logTmpDir = tmpdir;
    }

    public final void setLogServer(String server) {
        this.logServer = server;
    }

    public final void setLogQueueSize(int queueSize) {
        this.logQueueSize = queueSize;
    }

    public final void setLogMaxSize(int maxSize) {
        this.logMaxSize = maxSize;
    }

    public final void setLogInterval(int interval) {
        this.logInterval = interval;
    }

    public final void setOptions(String[] options) {
        this.options = options;
    }

    public final String[] getOptions() {
        // Returns the stored array itself, not a copy.
        return options;
    }

    public final String[] getExtraResources() {
        return getOptions();
    }

    public final boolean isDebug() {
        return debug;
    }

    public final void setDebug(boolean debug) {
        this.debug = debug;
    }

    public final void setUserData(String userData) {
        this.userData = userData;
    }

    public final String getUserData() {
        return userData;
    }
}

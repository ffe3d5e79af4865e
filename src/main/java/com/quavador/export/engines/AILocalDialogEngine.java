/*
 * Wraps a SpeechEngine2 for local dialog. init builds an AIEngineConfig and an SdsBinConfig from
 * the stored sds zip and res file names. start or reset then sends a LocalDialogParams carrying
 * the message id, data and user details. After each send, the params field is replaced by a clone,
 * so later setters act on a different object from the one just sent. Engine callbacks come back
 * through DialogListenerAdapter, which reads the listener field set in init.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.AILog;
import com.quavador.common.Util;
import com.quavador.engineconfig.SdsBinConfig;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.local.LocalDialogParams;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.File;

import org.json.JSONObject;

/**
 * 本地对话引擎
 */
public class AILocalDialogEngine {
	private AIEngineConfig dialogConfig;
	private SdsBinConfig dialogResource;
	private LocalDialogParams dialogParams;
	private SpeechEngine2 dialogCore;
	/**
	 * Package-private and read by the inner adapter on every callback; init assigns it before
	 * dialogCore.init, so callbacks from then on find it.
	 */
	AIDialogListener listener;
	private String resFileName;
	private String sdsZipName;
	private String dbAble;

	private static final String TAG = AILocalDialogEngine.class.getName();

	private AILocalDialogEngine() {
		dialogConfig = new AIEngineConfig(null,false);
		dialogConfig.setUserData("localdlg");
		dialogResource = new SdsBinConfig();
		dialogParams = new LocalDialogParams();
		dialogCore = new SpeechEngine2();
	}

	/**
	 * 推荐使用{@link #createInstance()}
	 * 获取本地的对话引擎自身
	 *
	 * @return {@link com.quavador.export.engines.AILocalDialogEngine}对象
	 */
	@Deprecated
	public static AILocalDialogEngine getInstance() {
		return new AILocalDialogEngine();
	}
	public static AILocalDialogEngine createInstance(){
		return new AILocalDialogEngine();
	}

	/**
	 * 初始化对话引擎，参数必填
	 * @param context App上下文对象,获取相关的信息
	 * @param listener Dialog识别返回的结果
	 * @param appKey 产品的appKey
	 * @param secretKey 产品的密钥
	 */
	public void init(Context context, AIDialogListener listener, String appKey, String secretKey) {
		this.listener =  listener;
		dialogConfig.setContext(context);
		dialogConfig.setAppKey(appKey);
		dialogConfig.setSecretKey(secretKey);
		// Takes dbAble as it is now; a setDBable call after init does not reach the config.
		dialogConfig.setLogKey(dbAble);
		// Only logs. The option array is still built and then holds the empty or null name.
		if(TextUtils.isEmpty(sdsZipName)){
			AILog.d("QuavaDor Error", "sds zip file name not set!");
		}
		dialogConfig.setOptions(new String[]{sdsZipName});
		// The config path is the resource dir, File.separator and resFileName; with no setResource
		// call the path ends in null.
		dialogResource.setCfgPath(Util.getResourceDir(context)+File.separator + resFileName);
		dialogConfig.setNativeConfig(dialogResource);
		dialogCore.init(new DialogListenerAdapter(),dialogConfig);
	}

	/**
	 * 开始
	 */
	public void start() {
		// reset is set explicitly on every send, so the value the clone carries over never decides
		// the next start.
		dialogParams.setReset(false);
		if(dialogCore != null){
			dialogCore.start(dialogParams);
		}
		// The clone keeps the current settings; setters after this point change the new object,
		// not the one handed to dialogCore.
		dialogParams = (LocalDialogParams) dialogParams.clone();
	}

	/**
	 * 重置
	 */
	public void reset() {
		// Same as start, but the params go out with reset set to true.
		dialogParams.setReset(true);
		if(dialogCore != null){
			dialogCore.start(dialogParams);
		}
		dialogParams = (LocalDialogParams) dialogParams.clone();
	}

	/**
	 * 取消本次会话
	 */
	public void cancel() {
		if(dialogCore != null){
			dialogCore.cancel();
		}
	}

	/**
	 * 销毁对话本身
	 */
	public void destory() {
		if(dialogCore != null){
			dialogCore.release();
		}
		// Both names are cleared, so setResource is needed again before another init.
		resFileName = null;
		sdsZipName = null;
	}

	/**
	 * 设置lua控制通道名
	 * @param libName lua控制通道名
	 */
	public void setLuaResName(String libName) {
		dialogConfig.setLibName(libName);
	}

	/**
	 * 设置sds资源名称
	 * @param sdsZipName sds zip 文件名
	 * @param resFileName res bin 文件名
	 */
	public void setResource(String sdsZipName, String resFileName) {
		this.sdsZipName = sdsZipName;
		this.resFileName = resFileName;
	}

	/**
	 * 设置是否为bin
	 * @param isBin  是否为bin
	 */
	public void setIsBin(boolean isBin) {
		dialogResource.setIsBin(isBin);
	}

	/**
	 * 设置msgId
	 * @param msgId  msgId
	 */
	public void setMsgId(int msgId) {
		dialogParams.setMsgId(msgId);
	}

	/**
	 * 设置事件参数
	 * @param data  事件参数
	 */
	public void setMsgData(JSONObject data) {
		dialogParams.setData(data);
	}

	/**
	 * 设置DBable配置
	 * @param key 配置值
	 */
	public void setDBable(String key) {
		this.dbAble = key;
	}

	/**
	 * 设置userId
	 * @param userId 设置userId
	 */
	public void setUserId(String userId){
		dialogParams.setUserId(userId);
	}

	/**
	 * 设置设备id
	 * @param deviceId 设置设备id
	 */
	public void setDeviceId(String deviceId){
		dialogParams.setDeviceId(deviceId);
	}
	
	/**
	 * 是否单独线程处理引擎返回的结果
	 * @param isDebug 是否单独线程处理
	 */
	public void setUseIndividualThread(boolean isDebug) {
		dialogConfig.setDebug(isDebug);
	}

	/**
	 * Forwards each callback to the outer listener field when it is non-null; audio buffers and
	 * recorder release are dropped.
	 */
	final class DialogListenerAdapter implements SpeechListener {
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
		public final void onResults(AIResult result) {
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
		}

	}
}

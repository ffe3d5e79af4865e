/*
 * Runs a SpeechEngine2 for local dialog resource requests. init configures it with one resource
 * file name and a resource directory. start sends an address book inside LocalDialogResParams.
 * Replies arrive in pieces through DialogResListenerAdapter, which gathers byte chunks until the
 * result marked last. It then hands the listener one result whose object is the gathered text,
 * typed as JSON. start and the adapter share the adapter's buffer, and start clears it before each
 * request.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.AIConstant;
import com.quavador.common.AILog;
import com.quavador.common.Util;
import com.quavador.engineconfig.DlgResBinConfig;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.local.LocalDialogResParams;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 本地对话资源引擎
 */
public class AILocalDialogResEngine {
	private AIEngineConfig resConfig;
	private SpeechEngine2 resCore;
	private DialogResListenerAdapter resAdapter;
	private DlgResBinConfig resBinResource;
	private LocalDialogResParams requestParams;
	private String resName;
	private String resDir;
	private String dbAble;
	AIDialogListener listener;
	private static String logTag = AILocalDialogResEngine.class.getName();

	private AILocalDialogResEngine() {
		resConfig = new AIEngineConfig(null, false);
		resConfig.setUserData("dlgres");
		resBinResource = new DlgResBinConfig();
		requestParams = new LocalDialogResParams();
		resCore = new SpeechEngine2();
	}

	/**
	 * 推荐使用{@link #createInstance()}
	 * 获取当前engine的实例
	 *
	 * @return {@link AILocalDialogResEngine}对象
	 */
	@Deprecated
	public static AILocalDialogResEngine getInstance() {
		return new AILocalDialogResEngine();
	}
	/**
	 * 获取当前engine的实例
	 *
	 * @return {@link AILocalDialogResEngine}对象
	 */
	public static AILocalDialogResEngine createInstance(){
		return new AILocalDialogResEngine();
	}

	/**
	 * 对外初始化接口
	 * @param context App上下文，获取必要的信息
	 * @param listener 此引擎的listener
	 * @param appKey 应用的appKey
	 * @param secretKey 应用的密钥
	 */
	public void init(Context context, AIDialogListener listener, String appKey, String secretKey) {
		this.listener = listener;
		resConfig.setContext(context);
		resConfig.setAppKey(appKey);
		resConfig.setSecretKey(secretKey);
		// Takes dbAble as it is now, so setDBable must precede init to count.
		resConfig.setLogKey(dbAble);
		// Only logs; the options array still holds the empty or null name.
		if(TextUtils.isEmpty(resName)){
			AILog.d("QuavaDor Error", "dlg res resource file name not set!");
		}
		String[] options = { resName };
		resConfig.setOptions(options);
		// An unset dir falls back to the app resource dir and is stored in the field, so it is
		// reused until destroy clears it.
		if (TextUtils.isEmpty(resDir)) {
			AILog.w(logTag, "dialog res dir path not set, use default value.");
			resDir = Util.getResourceDir(context);
		}
		resBinResource.setResDirPath(resDir);
		resConfig.setNativeConfig(resBinResource);
		// Kept in a field so start can reach its buffer; the field is null until init runs, hence
		// the check in start.
		resAdapter = new DialogResListenerAdapter();
		resCore.init(resAdapter, resConfig);
	}

	/**
	 * 开始
	 * @param addressBook 请求参数
	 */
	public void start(JSONObject addressBook) {
		requestParams.setAddressBook(addressBook);
		// Chunks left by a cancelled or failed request are not part of this reply.
		if (resAdapter != null) {
			resAdapter.resultBuffer = null;
		}
		if(resCore != null){
			resCore.start(requestParams);
		}
	}

    /**
     * 取消本次识别
     */
	public void cancel() {
		if(resCore != null){
			resCore.cancel();
		}
    }

    /**
     * 销毁engine本身的方法
     */
	public void destroy() {
		if(resCore != null){
			resCore.release();
		}
		// Only the dir is reset while resName stays; the next init uses the default dir unless
		// setResDir is called again.
		resDir = null;
	}

	/**
	 * 设置控制通道名
	 */
	public void setLuaResName(String luaName) {
		resConfig.setLibName(luaName);
	}

	/**
	 * 设置资源文件名
	 * @param resFileName 资源文件名
	 */
	public void setResName(String resFileName) {
		this.resName = resFileName;
	}

	/**
	 * 设置res文件所在路径, 未设置时使用默认资源目录
	 * @param path res文件所在路径
	 */
	public void setResDir(String path) {
		resDir = path;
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
		requestParams.setUserId(userId);
	}

	/**
	 * 设置设备id
	 * @param deviceId 设置设备id
	 */
	public void setDeviceId(String deviceId){
		requestParams.setDeviceId(deviceId);
	}
	
	/**
	 * 是否单独线程处理引擎返回的结果
	 * @param isDebug 是否单独线程处理
	 */
	public void setUseIndividualThread(boolean isDebug) {
		resConfig.setDebug(isDebug);
	}

	/**
	 * Reads the outer listener field on every callback, so the listener init assigned is the one
	 * used.
	 */
	final class DialogResListenerAdapter implements SpeechListener {

		/**
		 * Collects the byte chunks of one result across callbacks. It is created on the first
		 * chunk and set back to null once the last result is delivered, and at each start.
		 */
		private ByteArrayOutputStream resultBuffer = null;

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
            	// With no listener, nothing is buffered and every chunk is dropped.
            	if (resultBuffer == null) {
            		resultBuffer = new ByteArrayOutputStream();
            	}
            	
            	// The last callback's own result object is not added; the text comes from earlier
            	// chunks only. Example: byte chunks {"a" then :1} followed by the last result
            	// deliver {"a":1}.
            	if (result.isLast()) {
            		// ByteArrayOutputStream.toString() decodes the bytes with the platform default
            		// charset.
            		String json = resultBuffer.toString();
            		result.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
                	result.setResultObject(json);
                	
                	listener.onResults(result);
                	// Cleared so the next reply builds from a fresh buffer.
                	resultBuffer = null;
                	
            	} else {
            		Object obj = result.getResultObject();
            		// Non-last results whose object is not a byte array are dropped without
            		// notice.
            		if (obj != null && obj instanceof byte[]) {
            			try {
							resultBuffer.write((byte[])obj);
						} catch (IOException e) {
							e.printStackTrace();
						}
            		}
            	}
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

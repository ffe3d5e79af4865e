/*
 * Compiles an EBNF grammar locally with a SpeechEngine2. init configures the engine with the ebnf
 * resource file name and fills in a default output path. update starts a run using
 * LocalGrammarParams, which holds the EBNF text, output path and user details. When a JSON result
 * comes back, GrammarListenerAdapter reads its recordId and result.outputPath and reports both
 * through onUpdateCompleted; other result types and all speech callbacks are ignored.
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
import com.quavador.engineconfig.GramBinConfig;
import com.quavador.export.listeners.AILocalGrammarListener;
import com.quavador.local.LocalGrammarParams;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地离线语法编译本身
 */
public class AILocalGrammarEngine {

	public final static String TAG = AILocalGrammarEngine.class.getName();
	private AIEngineConfig grammarConfig;
	private LocalGrammarParams grammarParams;
	private GramBinConfig gramBinConfig;
	private SpeechEngine2 grammarCore;
	/**
	 * 语法编译默认输出文件名
	 */
	public static final String OUTPUT_NAME = "local" + ".net.bin";
	private String ebnfFileName;
	private String dbAble;

	private AILocalGrammarEngine() {
		grammarConfig = new AIEngineConfig(null, false);
		grammarConfig.setUserData("localgram");
		gramBinConfig = new GramBinConfig();
		grammarParams = new LocalGrammarParams();
		grammarCore = new SpeechEngine2();
	}

	/**
	 * 推荐使用{@link #createInstance()}
	 * 获取当前引擎的实例
	 *
	 * @return {@link com.quavador.export.engines.AILocalGrammarEngine}对象
	 */
	@Deprecated
	public static AILocalGrammarEngine getInstance() {
		return new AILocalGrammarEngine();
	}
	public static AILocalGrammarEngine createInstance(){
		return new AILocalGrammarEngine();
	}

	/**
	 * Only errors, the init status and JSON results reach the listener; the speech-related
	 * callbacks are empty.
	 */
	final class GrammarListenerAdapter implements SpeechListener {
		private AILocalGrammarListener listener;

		public GrammarListenerAdapter(AILocalGrammarListener listener) {
			this.listener = listener;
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
		public final void onReadyForSpeech() {
		}

		@Override
		public final void onBeginningOfSpeech() {
		}

		@Override
		public final void onRmsChanged(float rmsdB) {
		}

		@Override
		public final void onEndOfSpeech() {
		}

		@Override
		public final void onBufferReceived(byte[] buffer) {
		}

		@Override
		public final void onRecorderReleased() {
		}

		@Override
		public final void onResults(AIResult result) {
			// Null results and any result type other than JSON are dropped silently.
			if(result == null || result.getResultType() != AIConstant.AIENGINE_MESSAGE_TYPE_JSON){
				return;
			}
			try {
				JSONObject resObj = new JSONObject(result.getResultObject().toString());
				// optString yields an empty string when recordId is missing.
				String recordId = resObj.optString("recordId");
				// getJSONObject throws when result is missing or not an object; the catch below
				// then prints it and no completion is reported.
				JSONObject jObj = resObj.getJSONObject("result");
				if(jObj != null){
					// outputPath becomes an empty string when absent, and the listener is still
					// called with it.
					String path = jObj.optString("outputPath");
					if (listener != null) {
						listener.onUpdateCompleted(recordId, path);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 初始化引擎
	 * @param ctx 上下文对象
	 * @param listener 回调监听器
	 * @param appKey 注册的key
	 * @param secretKey 密钥
	 */
	public void init(Context ctx,AILocalGrammarListener listener, String appKey, String secretKey) {
		grammarConfig.setContext(ctx);
		grammarConfig.setAppKey(appKey);
		grammarConfig.setSecretKey(secretKey);
		// Takes dbAble as it is now, so setDBable must be called before init.
		grammarConfig.setLogKey(dbAble);
		String[] res = null;
		// With no name only a log line is written; the options stay null, yet the res path below
		// is still built and ends in null.
		if(!TextUtils.isEmpty(ebnfFileName) ){
			res = new String[] { ebnfFileName };
		}else{
			AILog.d("QuavaDor Error", "ebnfc file name not set!");
		}
		grammarConfig.setOptions(res);
		gramBinConfig.setResBinPath(Util.getResourceDir(ctx)
		        + File.separator + ebnfFileName);
		grammarConfig.setNativeConfig(gramBinConfig);
		grammarCore.init(new GrammarListenerAdapter(listener),
		        grammarConfig);
		// Keeps a path set by setOutputPath before init; otherwise uses the resource dir plus
		// File.separator plus local.net.bin.
		if(TextUtils.isEmpty(grammarParams.getOutputPath())){
			grammarParams.setOutputPath(Util.getResourceDir(ctx)
					+ File.separator + OUTPUT_NAME);
		}
	}

	/**
	 * 开始生成语法文件
	 */
	public void update() {
		if(grammarCore != null){
			// Every update sends the same params object, so the EBNF text, output path and ids
			// persist across runs until changed.
			grammarCore.start(grammarParams);
		}
	}

	/**
	 * 取消语法文件生成
	 */
	public void cancel() {
		if(grammarCore != null){
			grammarCore.cancel();
		}
	}

	/**
	 * 释放语法引擎
	 */
	public void destroy() {
		if(grammarCore != null){
			grammarCore.release();
		}
	}

	/**
	 * 设置lua控制通道名
	 * @param libName 设置lua
	 */
	public void setLuaResName(String libName) {
		grammarConfig.setLibName(libName);
	}

	/**
	 * 设置资源文件名
	 * @param fileName 资源文件名
	 */
	public void setResFileName(String fileName) {
		ebnfFileName = fileName;
	}

	/**
	 * 设置离线语法编译的输出文件路径
	 * @param outputPath 输出文件路径
	 */
	public void setOutputPath(String outputPath) {
		grammarParams.setOutputPath(outputPath);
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
		grammarParams.setUserId(userId);
	}

	/**
	 * 设置设备id
	 * @param deviceId 设置设备id
	 */
	public void setDeviceId(String deviceId){
		grammarParams.setDeviceId(deviceId);
	}

	/**
	 * grammar content in EBNF format
	 * @param ebnf EBNF格式的语法内容
	 */
	public void setEbnf(String ebnf){
		grammarParams.setEbnf(ebnf);
	}

	/**
	 * 获取输出文件路径
	 * @return grammar file output path
	 */
	public String getOutPutFilePath(){
	    // Before init this returns only what setOutputPath stored, if anything; after init it also
	    // reflects the default.
	    return this.grammarParams.getOutputPath();
	}

	/**
	 * 是否单独线程处理引擎返回的结果
	 * @param isDebug 是否单独线程处理
	 */
	public void setUseIndividualThread(boolean isDebug) {
		grammarConfig.setDebug(isDebug);
	}
}

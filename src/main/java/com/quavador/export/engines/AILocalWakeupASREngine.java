/*
 * Runs local wakeup-word detection and speech recognition through one SpeechEngine2. Callers set
 * four resource file names, and init resolves them against Util.getResourceDir, nests the wakeup
 * and ASR bin configs in a WakeupRecConfig that becomes the native config, and initialises the
 * engine with a listener adapter. start and stop run and cancel recognition with the shared
 * LocalWakeupAsrParams that the setters fill. WakeupListenerAdapter forwards engine events and
 * splits JSON results into wakeup events and recognition results.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.engineconfig.AsrRecBinConfig;
import com.quavador.engineconfig.WakeupBinConfig;
import com.quavador.engineconfig.WakeupRecConfig;
import com.quavador.common.AIConstant;
import com.quavador.common.AILog;
import com.quavador.common.Util;
import com.quavador.export.listeners.AILocalWakeupASRListener;
import com.quavador.local.LocalWakeupAsrParams;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地唤醒+识别混合识别引擎
 */
public class AILocalWakeupASREngine {
	/**
	 * Built with a null context; init fills in the context, keys, options and native config before
	 * handing it to asrEngine.
	 */
	private AIEngineConfig engineConfig;
	/**
	 * Created in the constructor and never reassigned, so the null checks in start, stop and
	 * destroy always pass; init must still run first.
	 */
	private SpeechEngine2 asrEngine;

	/**
	 * Top-level native config, holding the wakeup and ASR bin configs plus keyword lists, the
	 * cover flag, upload settings and server.
	 */
	private WakeupRecConfig wakeupRecConfig;

	private WakeupBinConfig wakeupResource;

	private AsrRecBinConfig asrResource;
	
	/**
	 * Parameters passed on every start; the setters write into it between calls.
	 */
	private LocalWakeupAsrParams asrParams;

	private String wakeupNetBin;

	private String wakeupResBinName;

	private String asrNetBin;

	private String asrResBin;
	
	/**
	 * When true, the ASR net file is left out of the engine options, but its path is still set on
	 * asrResource.
	 */
	private boolean asrNetMerged ;

	private String dbable;

	/**
	 * Returns a new instance on every call, not a shared one.
	 */
	@Deprecated
	public static AILocalWakeupASREngine getInstance() {
		return new AILocalWakeupASREngine();
	}
	
	public static AILocalWakeupASREngine createInstance() {
		return new AILocalWakeupASREngine();
	}

	/**
	 * All holders exist from construction, so every setter can run before init.
	 */
	private AILocalWakeupASREngine() {
		// 初始化管理资源类
		this.engineConfig = new AIEngineConfig(null, true);
		this.engineConfig.setUserData("AILocalWakeupASREngine");

		// 模型管理器 
		this.wakeupRecConfig = new WakeupRecConfig();

		// 资源管理器
		this.wakeupResource = new WakeupBinConfig();

		this.asrResource = new AsrRecBinConfig();

		// 识别参数
		this.asrParams = new LocalWakeupAsrParams();

		// 识别引擎
		this.asrEngine = new SpeechEngine2();
	}

	/**
	 * 初始化方法
	 * 
	 * @param context
	 *            应用程序Context上下文对象
	 * @param listener
	 *            回调，回调方法被触发时异步返回
	 * @param appKey
	 *            产品Key
	 * @param secretKey
	 *            秘钥Key
	 */
	public void init(final Context context, AILocalWakeupASRListener listener, String appKey, String secretKey) {
		this.engineConfig.setContext(context);
		this.engineConfig.setAppKey(appKey);
		this.engineConfig.setSecretKey(secretKey);
		this.engineConfig.setLogKey(dbable);

		// Missing names are only logged and init continues; an unset name appears as the text null
		// in the paths built below.
		if(TextUtils.isEmpty(wakeupNetBin) || TextUtils.isEmpty(wakeupResBinName) || TextUtils.isEmpty(asrNetBin) ||  TextUtils.isEmpty(asrResBin)){
			AILog.error("QuavaDor Error","res file name not set!");
		}
		
		// Merged gives three options (wakeup net, wakeup res, ASR res); otherwise the ASR net file
		// is inserted before the ASR res file, giving four.
		if(asrNetMerged){
			this.engineConfig.setOptions(new String[]{wakeupNetBin, wakeupResBinName, asrResBin});
		}else{
			this.engineConfig.setOptions(new String[]{wakeupNetBin, wakeupResBinName, asrNetBin, asrResBin});
		}
		
		this.wakeupResource.setResBinPath(Util.getResourceDir(context) + File.separator + this.wakeupResBinName);

		this.wakeupResource.setNetBinPath(Util.getResourceDir(context) + File.separator + this.wakeupNetBin);

		this.asrResource.setNetBinPath(Util.getResourceDir(context) + File.separator + this.asrNetBin);
		
		this.asrResource.setResBinPath(Util.getResourceDir(context) + File.separator + this.asrResBin);

		// Both bin configs are nested before wakeupRecConfig is set as the native config.
		this.wakeupRecConfig.setWakeup(this.wakeupResource);

		this.wakeupRecConfig.setAsrRec(this.asrResource);

		this.engineConfig.setNativeConfig(this.wakeupRecConfig);

		// A null listener is allowed; the adapter then drops every event.
		this.asrEngine.init(new WakeupListenerAdapter(listener), this.engineConfig);

		// Runs on every init, so the interval is 50 after each init.
		this.asrParams.setInterval(50);
	}

	final class WakeupListenerAdapter implements SpeechListener {
		
		private AILocalWakeupASRListener listener;

		public WakeupListenerAdapter(AILocalWakeupASRListener listener){
			this.listener = listener;
		}

		@Override
		public final void onRmsChanged(float rmsdB){
			if(listener != null){
				listener.onRmsChanged(rmsdB);
			}
		}

		@Override
		public final void onError(AIError error){
			if(listener != null){
				listener.onError(error);
			}
		}

		@Override
		public final void onBeginningOfSpeech(){
			if(listener != null){
				listener.onBeginningOfSpeech();
			}
		}

		@Override
		public final void onReadyForSpeech(){
			if(listener != null){
				listener.onReadyForSpeech();
			}
		}

		@Override
		public final void onResults(AIResult results){
			// Only JSON-type results are handled; any other type is dropped with no callback.
			if(results.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_JSON){
				JSONObject json;
				try {
					json = new JSONObject(results.getResultObject().toString());
					
					// A result with no result object produces no callback.
					JSONObject resultItem = json.optJSONObject("result");
					if(resultItem == null){
						return;
					}
					// A result object with neither rec nor input counts as a wakeup, and missing
					// fields fall back to optInt and optString defaults. For example, recordId r1
					// with result {wakeupWord hi, wakeupValue 1} gives onWakeup(r1, 1, hi,
					// isLast), while a missing wakeupValue gives 0.
					if(!resultItem.has("rec") && !resultItem.has("input")){
						
						String recordId = json.optString("recordId");
						int wakeupValue = resultItem.optInt("wakeupValue");
						String wakeupWord = resultItem.optString("wakeupWord");
						
						if(listener != null){
							listener.onWakeup(recordId, wakeupValue, wakeupWord, results.isLast());
						}
					} else {
						// Recognition results are passed on as the original AIResult, not as the
						// parsed JSON.
						if(listener != null){
							listener.onAsrResult(results);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public final void onInit(int status){
			if(listener != null){
				listener.onInit(status);
			}
		}
		
		@Override
		public final void onBufferReceived(byte[] buffer){
			if(listener != null){
				listener.onBufferReceived(buffer);
			}
		}

		@Override
		public final void onEndOfSpeech(){
			if(listener != null){
				listener.onEndOfSpeech();
			}
		}
		
		@Override
		public void onRecorderReleased(){
			if(listener != null){
				listener.onRecorderReleased();
			}
		}
	}

	public void start() {
		if (this.asrEngine != null) {
			// Passes the current state of asrParams, including anything set since the previous
			// start.
			this.asrEngine.start(this.asrParams);
		}
	}

	/**
	 * 停止识别引擎
	 */
	public void stop() {
		if (this.asrEngine != null) {
			// Stopping cancels the engine.
			this.asrEngine.cancel();
		}
	}

	/**
	 * 释放识别引擎
	 */
	public void destroy() {
		// Besides releasing the engine, this clears every resource name and the merged flag, so
		// all of them must be set again before the next init.
		if (this.asrEngine != null) {
			this.asrEngine.release();
		}
		this.wakeupNetBin = null;
		this.wakeupResBinName = null;
		this.asrNetBin = null;
		this.asrResBin = null;
		this.asrNetMerged = false;
	}

	/**
	 * 设置lua文件名称
	 * 
	 * @param libName
	 *            需要的lua文件名称
	 */
	public void setLuaResName(String libName) {
		this.engineConfig.setLibName(libName);
	}

	/**
	 * 设置唤醒net资源文件名
	 * 
	 * @param wakeupNetBin
	 *            唤醒net文件名
	 */
	public void setWakeupNetBin(String wakeupNetBin) {
		this.wakeupNetBin = wakeupNetBin;
	}


	/**
	 * 设置唤醒资源文件名
	 * 
	 * @param wakeupResBinName
	 *            唤醒模型文件名
	 */
	public void setWakeupResBin(String wakeupResBinName) {
		this.wakeupResBinName = wakeupResBinName;
	}

	/**
	 * 设置ASR net资源文件名
	 * 
	 * @param asrNetBin
	 *            asr net资源文件名
	 */
	public void setASRNetBin(String asrNetBin) {
		this.asrNetBin = asrNetBin;
	}

	/**
	 * 设置ASR net资源文件名
	 * 
	 * @param asrNetBin
	 *            asr net资源文件名
	 * @param netMerge
	 *            为true时初始化不单独加载asr net资源文件
	 */
	public void setASRNetBin(String asrNetBin, boolean netMerge) {
		this.asrNetBin = asrNetBin;
		this.asrNetMerged = netMerge;
	}
	
	/**
	 * 设置ASR的bin资源文件
	 * 
	 * @param asrResBin
	 */
	public void setASRResBin(String asrResBin) {
		this.asrResBin = asrResBin;
	}

	/**
	 * 设置coverWakeup开关
	 * 
	 * @param cover
	 */
	public void setCoverWakeup(boolean cover) {
		// true is stored as 1 and false as 0.
		this.wakeupRecConfig.setCoverWakeup(cover?1:0);
	}

	/**
	 * 设置停顿间隔
	 * 
	 * @param ms
	 */
	public void setPauseInterval(int ms) {
		this.asrParams.setPauseInterval(ms);
	}

	/**
	 * 设置拼音识别
	 * 
	 * @param usepinyin
	 */
	public void setUsePinyin(boolean usepinyin) {
		this.asrParams.setUsePinyin(usepinyin);
	}

	/**
	 * 设置引擎采样率
	 * 
	 * @param sampleRate
	 */
	public void setSampleRate(AISampleRate sampleRate) {
		// The same rate goes to both the wakeup resource and the per-start params.
		this.wakeupResource.setSampleRate(sampleRate);
		this.asrParams.setSampleRate(sampleRate);
	}

	/**
	 * 设置端点检测最大时长
	 * 
	 * @param maxSpeechTimeS
	 */
	public void setMaxSpeechTimeS(int maxSpeechTimeS) {
		this.asrParams.setMaxSpeechTimeS(maxSpeechTimeS);
	}

	/**
	 * 设置录音数据上传开关
	 * 
	 * @param uploadEnable
	 */
	public void setUploadEnable(boolean uploadEnable) {
		this.wakeupRecConfig.setUploadEnable(uploadEnable);
	}

	/**
	 * 设置上传录音时长
	 * 
	 * @param uploadAudioLength
	 */
	public void setAudioLength(int uploadAudioLength) {
		this.wakeupRecConfig.setAudioLength(uploadAudioLength);
	}

	/**
	 * 设置云端服务器
	 * 
	 * @param cloudServer
	 */
	public void setServer(String cloudServer) {
		this.wakeupRecConfig.setCloudServer(cloudServer);
	}

	/**
	 * 设置本地唤醒词
	 * 
	 * @param nativeKeys
	 *            唤醒词列表
	 */
	public void setNactiveKeys(String[] nativeKeys) {
		this.wakeupRecConfig.setNativeList(nativeKeys);
	}

	/**
	 * 设置远程识别唤醒词
	 * 
	 * @param cloudKeys
	 *            唤醒词列表
	 */
	public void setCloudKeys(String[] cloudKeys) {
		this.wakeupRecConfig.setCloudList(cloudKeys);
	}
	
	/**
	 * 设置不唤醒直接在线识别的唤醒词
	 * 
	 * @param noneKeys
	 *            唤醒词列表
	 */
	public void setNoneKeys(String[] noneKeys){
		this.wakeupRecConfig.setNoneList(noneKeys);
	}

	/**
	 * 设置远程识别云端资源
	 * 
	 * @param cloudRes
	 */
	public void setCloudRes(String cloudRes) {
		this.asrParams.setRes2(cloudRes);
	}

	/**
	 * 设置远程识别coreType
	 * 
	 * @param cloudCoreType
	 */
	public void setCloudCoreType(String cloudCoreType) {
		this.asrParams.setCoreType2(cloudCoreType);
	}

	/**
	 * 设置用户日志标识
	 * 
	 * @param logKey
	 *            用户标识
	 */
	public void setDBable(String logKey) {
		this.dbable = logKey;
	}

	/**
	 * 设置用户唯一标示ID
	 * 
	 * @param userId
	 *            用户唯一标识符
	 */
	public void setUserId(String userId) {
		this.asrParams.setUserId(userId);
	}

	/**
	 * 设置设备唯一标示ID
	 * 
	 * @param deviceId
	 *            设备唯一标识符
	 */
	public void setDeviceId(String deviceId) {
		this.asrParams.setDeviceId(deviceId);
	}

	/**
	 * 设置是否在录音的时候返回录音音量Rms
	 * @param volEnable
	 */
	@Deprecated
	public void setVolEnable(boolean volEnable) {
		this.asrParams.setVolEnable(volEnable);
	}
	
	/**
	 * 设置vad的资源文件
	 * 
	 * @param vadRes
	 *            VAD资源文件
	 */
	public void setVadResource(String vadRes) {
		// Stored on engineConfig, which init hands to the engine, rather than on the per-start
		// params.
		this.engineConfig.setVadConfig(vadRes);
	}
	
	/**
	 * 静音超时配置<br>
	 * 
	 * @param silence
	 *            静音超时时间
	 */
	public void setPauseTime(int silence) {
		// The silence timeout is stored through setVadMode.
		this.engineConfig.setVadMode(silence);
	}
	
	public void setEchoWavePath(String path){
		this.asrParams.setEchoWavePath(path);
	}
	
	public void setUseMock(boolean mock){
		this.asrParams.setUseMock(mock);
	}
	
	public void setData(byte[] data){
		this.asrParams.setData(data);
	}
	
	public void setIsSimulateSpeed(boolean isSimulateSpeed){
		this.asrParams.setIsSimulateSpeed(isSimulateSpeed);
	}
	
	public void setUseXbnfRec(boolean usexbnfrec){
		this.asrParams.setUseXbnfRec(usexbnfrec);
	}
	
	public void setRTMode(int rtmode){
		// The rtmode value is stored as the frame split mode.
		this.asrParams.setFrameSplitMode(rtmode);
	}
	
	public void setUseConf(boolean useconf){
		// The flag is stored as the useConfDnn setting.
		this.asrParams.setUseConfDnn(useconf);
	}
	
	public void setConfirmScore(float confirmscore){
		this.asrParams.setConfirmScore(confirmscore);
	}
	
	public void setCancelScore(float cancelscore){
		this.asrParams.setCancelScore(cancelscore);
	}
	
	public void setNBest(int nbest){
		this.asrParams.setNbest(nbest);
	}
	
	public void setUseForceout(boolean useforceout){
		this.asrParams.setUseForceout(useforceout);
	}
	
	/**
	 * 设置是否单独开启一个线程<br>
	 * 
	 * @param useIndividualThread
	 */
	public void setUseIndividualThread(boolean useIndividualThread) {
		// Sets the config's debug flag.
		this.engineConfig.setDebug(useIndividualThread);
	}
	
}

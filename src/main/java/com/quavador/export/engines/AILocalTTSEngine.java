/*
 * Wraps an offline text-to-speech synthesizer and adds an optional on-disk cache of synthesized
 * audio. Callers set the model path and parameters, call init to build the engine config and
 * TtsSynthesizer, and then call speak. When caching is on, speak either replays a cached file
 * through a separate LocalSpeechEngine or gives the synthesizer a new cache file path through
 * params. Cache entries map a key built from the text, model path, speech rate and margins to a
 * file in the external cache directory's ttsCache folder; an LRUMap holds them, destory serializes
 * it into SharedPreferences, and loadCache restores it. The inner TtsCallbackAdapter forwards
 * events to the AITTSListener tagged with the current utteranceId, and currentInUseCache decides
 * whether stop, pause, resume and setupVolume also act on the cache player.
 */
package com.quavador.export.engines;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.audio.EngineConfig;
import com.quavador.common.AIConstant;
import com.quavador.common.AILog;
import com.quavador.common.HashUtils;
import com.quavador.common.Util;
import com.quavador.engineconfig.SentSynBinConfig;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.local.LocalTtsParams;
import com.quavador.synth.LocalSpeechEngine;
import com.quavador.synth.SpeechEngine;
import com.quavador.synth.SpeechListener;
import com.quavador.synth.TextSegment;
import com.quavador.synth.TtsEventListener;
import com.quavador.synth.TtsSegment;
import com.quavador.synth.TtsSynthesizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import org.apache.commons.collections4.map.LRUMap;

/**
 * 离线语音合成引擎
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class AILocalTTSEngine {
	static final String TAG = AILocalTTSEngine.class.getName();
	
	/**
	 * Created in init and null before it, which is why speak, stop, pause and resume check it for
	 * null.
	 */
	private TtsSynthesizer synthesizer;
	/**
	 * Built in the constructor with a null context; init fills in the context, keys, log key,
	 * resource options and native config before the synthesizer is built from it.
	 */
	private  AIEngineConfig engineConfig;
	
	/**
	 * Holds the resolved model path set in init and the bin name set by setLanguage; init passes
	 * it to engineConfig as the native config.
	 */
	private SentSynBinConfig modelManager;
	/**
	 * Shared by every speak call: setters write into it and values persist, while speak replaces
	 * refText and, with caching on, the save path on each call.
	 */
	private LocalTtsParams params;

	/**
	 * Only read by init when modelPath has no parent directory, where it takes priority over
	 * modelPath as the resource option; destory clears it.
	 */
	private String resourceName;

	/**
	 * Either a path with a directory, used as it is, or a bare name resolved against the resource
	 * directory; it is also part of every cache key.
	 */
	private String modelPath;
	/**
	 * Copied into engineConfig only during init, so setDBable has to come before init.
	 */
	private String dbable;
	/**
	 * Holds the id of the latest speak call; every callback reports this value, so a callback that
	 * arrives after a newer speak carries the newer id.
	 */
	String utteranceId;
	AITTSListener listener;

	/**
	 * init forces this to false when cacheSize is not positive; the player and loadCache are only
	 * set up while it is still true.
	 */
	private boolean useCache = false;

	/**
	 * Maximum number of cache entries; setUseCahce caps it by the free external memory.
	 */
	private int cacheSize;

	/**
	 * Maps a cache key to an audio file path; it stays null until loadCache runs, so speak checks
	 * it before use.
	 */
	private LRUMap<String, String> lruCache;

	/**
	 * Private preferences file named lruCache; the serialized map is stored under the key lrc_map.
	 */
	private SharedPreferences prefs;

	/**
	 * Cache playback engine, created only in init when caching is enabled.
	 */
	private SpeechEngine player;

	/**
	 * Segment queue the player reads from; speak clears it before queuing a cached file.
	 */
	private SpeechListener segmentQueue;
	
	/**
	 * Returns a new instance on every call, not a shared one.
	 */
	@Deprecated
	public static AILocalTTSEngine getInstance() {
		return new AILocalTTSEngine();
	}

	public static AILocalTTSEngine createInstance() {
		return new AILocalTTSEngine();
	}


	/**
	 * Only creates the config holders; there is no context yet, so init must run before speak.
	 */
	private AILocalTTSEngine() {
		this.engineConfig = new AIEngineConfig(null, false);
		this.engineConfig.setUserData("AILocalTTSEngine");

		// 模型管理器
		modelManager = new SentSynBinConfig();

		// 合成参数
		params = new LocalTtsParams();
	}

	/**
	 * 开放初始化方法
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
	public void init(final Context context, AITTSListener listener, String appKey, String secretKey) {
		this.listener = listener;
		// A single adapter is handed to both the synthesizer and the player, so both report
		// through the same listener.
		TtsCallbackAdapter ttsCallbackAdapter = new TtsCallbackAdapter();

		this.engineConfig.setContext(context);
		this.engineConfig.setAppKey(appKey);
		this.engineConfig.setSecretKey(secretKey);
		this.engineConfig.setLogKey(dbable);
		
		String modelFullPath  = null;
		// getParent is non-null only when modelPath has a directory part. For example,
		// /sdcard/tts/cn.bin is used directly if that file exists, while cn.bin becomes the
		// resource directory plus /cn.bin. If the full path does not exist, modelFullPath stays
		// null. modelPath must be set before init, since new File(null) throws
		// NullPointerException.
		String modelParent = new File(modelPath).getParent();
		if (modelParent != null) {
			if (new File(modelPath).exists()) {
				modelFullPath = modelPath;
			} else {
				AILog.error(TAG, "Model file :" + modelPath + " not found !!");
			}
		} else {
			String[] resourceNames = null;
			// With neither name set, the options receive null; otherwise resourceName wins over
			// modelPath as the single option.
			if (TextUtils.isEmpty(this.resourceName) && TextUtils.isEmpty(this.modelPath)) {
				AILog.error("QuavaDor Error", "tts resource file not specified!");
			} else {
				resourceNames = TextUtils.isEmpty(this.resourceName) ? new String[]{this.modelPath} : new String[]{this.resourceName};
			}
			this.engineConfig.setOptions(resourceNames);
			modelFullPath = Util.getResourceDir(context)+ File.separator + this.modelPath;
		}
		
		modelManager.setResBinPath(modelFullPath);
		
		this.engineConfig.setNativeConfig(this.modelManager);

		// Built after setNativeConfig so the synthesizer is created from a config that already
		// holds the resolved model path.
		this.synthesizer = new TtsSynthesizer(ttsCallbackAdapter, this.engineConfig);

        prefs = context.getSharedPreferences("lruCache", Context.MODE_PRIVATE);

		// setUseCahce can cap cacheSize to zero when free memory is low, which turns caching off
		// here even though it was requested.
		if(cacheSize <= 0){
			useCache = false;
		}
        // 初始化缓存机制
        if (useCache) {
            // 1. 创建播放器
            player = new LocalSpeechEngine();
            segmentQueue = new SpeechListener();
            // The player always uses the 16 kHz rate, whatever setSampleRate put into params.
            player.init(context, 1, AISampleRate.SAMPLE_RATE_16K.getValue());
            player.setListener(segmentQueue);
            player.setConfig(ttsCallbackAdapter);
			// 2.加载缓存列表
            loadCache();
        }

	}

	/**
	 * 合成方法
	 *
	 * @param refText
	 *            需要合成的文本
	 * @param utteranceId
	 *            该参数会通过TTS回调方法中传回进行区分，可自行定义，也可传null
	 */
	public void speak(String refText, String utteranceId) {
		// onError's cache rebuild also locks this instance, so it cannot interleave with a speak
		// call that is changing params and the map.
		synchronized (this) {
			this.params.setRefText(refText);
			this.utteranceId = utteranceId;

			// 缓存处理区域

			String cacheKey = refText+this.modelPath+this.params.getSpeechRate()+this.params.getLeftMargin()+this.params.getRightMargin();
			// The key joins the text, model path, speech rate and both margins with no separator;
			// no other param is part of it.
			if (useCache && lruCache != null && player != null) {
				if(lruCache.containsKey(cacheKey) ){
					String cacheFilePath  = lruCache.get(cacheKey);
					File cacheFile = new File(cacheFilePath) ;
					// File.length() returns 0 for a missing file, so a file that is missing or
					// only 44 bytes or smaller is never replayed; speak falls through and
					// synthesizes again under the same key.
					if (cacheFile.length() > 44) {
                        // 采用变速机制
                        player.setSpeed(this.params.getPlaybackSpeed());
                        // Set before queuing, so a 72204 from the player finds the cache in use.
                        currentInUseCache = true;
                        // 获取player实时播放音频流
                        segmentQueue.clear();
                        segmentQueue.add(new TtsSegment(new TextSegment(refText), cacheFile));
                        segmentQueue.add(new TtsSegment(null, null));
                        player.setMuted(false);
                        player.getDuration();
                        AILog.debug(TAG, "use cache file: " + cacheFile.getAbsolutePath());
                        // Returning skips synthesis, so currentInUseCache stays true and the
                        // control methods address the player.
                        return;
					}
				}

				// The LRUMap's firstKey is its least recently used entry; that entry's file is
				// deleted together with the map entry before a new one is added.
				if (lruCache.isFull()) {
					AILog.warn(TAG,"cache is full , cache size is :" + lruCache.size()+", cache max size is :"+lruCache.maxSize());
					String firstFilePath = lruCache.remove(lruCache.firstKey());
					File firstFile = new File(firstFilePath);
					if (firstFile.exists()) {
						firstFile.delete();
						AILog.info(TAG, "delete cache file: " + firstFile.getAbsolutePath());
					}
				}
				// The hash makes the same key always map to the same file name, so synthesizing
				// again overwrites the earlier file.
				String hexName = HashUtils.getHexName(cacheKey, "");
				String savePath = engineConfig.getContext().getExternalCacheDir() + File.separator + "ttsCache" + File.separator + hexName;

				// 设置默认cache存储的文件路径
				setSavePath(savePath);

				// The entry is recorded before synthesis runs; a short or empty result is caught
				// later by the 44-byte check in speak.
				lruCache.put(cacheKey, savePath);
			}



			if (synthesizer != null) {
                synthesizer.start(this.params);
                // Reset after starting synthesis so that stop, pause, resume and setupVolume go to
                // the synthesizer.
                currentInUseCache = false;
            }
		}
	}

	/**
	 * Both onCompletion overloads report onCompletion without the duration; onPrepared and onReady
	 * both report onReady; both progress callbacks report onProgress.
	 */
	final class TtsCallbackAdapter implements EngineConfig, TtsEventListener {

		@Override
		public final void onReady() {
			if (listener != null) {
				listener.onReady(utteranceId);
			}
		}

		@Override
		public final void onCompletion() {
			if (listener != null) {
				listener.onCompletion(utteranceId);
			}
		}

		@Override
		public final void onPrepared() {
			if (listener != null) {
				listener.onReady(utteranceId);
			}
		}

		@Override
		public final void onInit(int status) {
			if (listener != null) {
				listener.onInit(status);
			}
		}

		@Override
		public final void onCompletion(long duration) {
			if (listener != null) {
				listener.onCompletion(utteranceId);
			}
		}

		@Override
		public final void onError(AIError error) {
			// Error 72204 is handled here and never reaches the listener, whether or not the cache
			// was in use.
			if (error.getErrId() == 72204) {
                if (currentInUseCache) {
                    synchronized (AILocalTTSEngine.this) {
                        // 缓存处理区域

                        String cacheKey = params.getRefText()
                                + modelPath
                                + params.getSpeechRate()
                                + params.getLeftMargin()
                                + params.getRightMargin();
                        // The key is rebuilt from the current params, which still hold the refText
                        // that speak set before queuing the cached file.
                        if (useCache && lruCache != null) {
                            String cacheFilePath = lruCache.get(cacheKey);
                            // With no entry for the key nothing is rebuilt; the error is only
                            // logged below.
                            if(!TextUtils.isEmpty(cacheFilePath)){
                                File cacheFile = new File(cacheFilePath);
                                if (cacheFile.exists()) {
                                    cacheFile.delete();
                                    AILog.info(TAG, "delete invalid cache file: " + cacheFile.getAbsolutePath());
                                }
                                // The hash gives the same path as the deleted file, so the entry
                                // is rewritten in place and synthesis refills it.
                                String hexName = HashUtils.getHexName(cacheKey, "");
                                String savePath = engineConfig.getContext().getExternalCacheDir() + File.separator + "ttsCache" + File.separator +
                                        hexName;

                                // 设置默认cache存储的文件路径
                                setSavePath(savePath);

                                lruCache.put(cacheKey, savePath);
                                params.setRefText(params.getRefText());
                                if (synthesizer != null) {
                                    synthesizer.start(params);
                                    currentInUseCache = false;
                                }
                            }
                        }


                    }
                }
                AILog.warn(TAG, "mCurrentInUseCache : " + currentInUseCache + "   " + error.getError());

				return;
			}
			// Every other error goes to the listener with the current utteranceId.
			if (listener != null) {
				listener.onError(utteranceId, error);
			}
		}

		@Override
		public void onBufferProgress(int playedMs, int totalMs, boolean isInCache) {
			if (listener != null) {
				listener.onProgress(playedMs, totalMs, isInCache);
			}
		}

        @Override
        public void onProgress(int currentTime, int totalTime, boolean isInCache) {
            if (listener != null) {
				listener.onProgress(currentTime, totalTime, isInCache);
			}
        }
    }

	/**
	 * 停止合成
	 */
	public void stop() {
		// The synthesizer is always told to stop; the player only while cached playback is active,
		// and pause and resume below follow the same rule.
		if (this.synthesizer != null) {
			this.synthesizer.stop();
		}
        if (currentInUseCache) {
            if(player != null){
                player.stop();
            }
        }
	}

	/**
	 * 恢复合成，与pause互斥
	 */
	public void resume() {
		if (this.synthesizer != null) {
			this.synthesizer.resume();
		}
        if (currentInUseCache) {
            if(player != null){
                player.resume();
            }
        }
	}

	/**
	 * 暂停合成，与resume互斥
	 */
	public void pause() {
		if (this.synthesizer != null) {
			this.synthesizer.pause();
		}
        if (currentInUseCache) {
            if(player != null){
                player.pause();
            }
        }
	}

	/**
	 * 引擎释放方法
	 */
	public void destory() {
		if (this.synthesizer != null) {
			this.synthesizer.release();
		}
        if(player != null){
            player.release();
        }

        // The map is saved only here, so entries added since init are lost if destory is never
        // called.
        if(useCache){
            // 持久化lruCache
            AILog.debug(TAG, "write lru map to sp");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos;
            try {
                // The LRUMap is written with Java serialization, Base64-encoded, and committed
                // synchronously under lrc_map.
                oos = new ObjectOutputStream(baos);
                oos.writeObject(lruCache);
                String lruCacheMap = new String(Base64.encode(baos.toByteArray(),Base64.DEFAULT));
                prefs.edit().putString("lrc_map", lruCacheMap).commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


		// After this, a model path has to be set again before this instance can be initialised
		// anew.
		this.resourceName = null;
		this.modelPath = null;
	}

	/**
	 * 设置lua文件名称
	 *
	 * @param libName
	 *            合成模块需要lua文件名称
	 */
	public void setLuaResName(String libName) {
		this.engineConfig.setLibName(libName);
	}

    // 当采用缓存播放时，是否采用了缓存播放
    boolean currentInUseCache = false;


    /**
	 * 加载cache 这个cache是由LRUMap和sp共同实现 存入的是所有cache音频路径，真实音频保存在cache目录
	 */
    private void loadCache() {
        // 从SP从获取lruCache
        AILog.debug(TAG, "read from sharedPerference");
        // The saved map is kept only if it deserializes and its maxSize is not above the current
        // cacheSize. For example, a saved maxSize of 20 with cacheSize 30 is kept as it is, still
        // capped at 20; a saved maxSize of 50 with cacheSize 30 is dropped, every file in ttsCache
        // is deleted, and a new empty map of 30 is made.
        String lruCacheMap = prefs.getString("lrc_map", null);
        // 说明map对象不为空
        if (!TextUtils.isEmpty(lruCacheMap)) {
            byte[] mapBytes = Base64.decode(lruCacheMap, Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(mapBytes);
            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(bais);
                // A stored object of another class raises ClassCastException, which is caught
                // below and leads to a rebuild.
                lruCache = (LRUMap<String, String>) ois.readObject();

                if (lruCache != null && lruCache.maxSize() <= cacheSize) {
                    return;
                }
                // lruCache容量发生改修改，直接重建新的lruCache
            } catch (StreamCorruptedException e) {
                // Every caught failure falls through to the rebuild below.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        // The files are deleted because the new empty map refers to none of them.
        File file = new File(engineConfig.getContext().getExternalCacheDir() + File.separator + "ttsCache");
        if (file.exists() && file.isDirectory()) {
            File[] listFiles = file.listFiles();
            for (File cacheFile : listFiles) {
                cacheFile.delete();
            }
        }
		AILog.warn(TAG, "not found in sp, create new lrc cache");
        // 构造新的map
        lruCache = new LRUMap<String, String>(cacheSize);
    }


	/**
	 * 设置合成所需要的资源文件名和合成资源模型文件名。
	 *
	 * @param resourceName
	 *            资源文件名称。
	 * @param modelPath
	 *            模型文件路径,路径名需要包含文件名称
	 */
	@Deprecated
	public void setResource(String resourceName, String modelPath) {
		this.resourceName = resourceName;
		this.modelPath = modelPath;
	}

	/**
	 * 设置TTS合成模型文件路径
	 *
	 * @param modelPath
	 *            模型文件路径,路径名需要包含文件名称
	 */
	public void setResource(String modelPath) {
		// setResource(String) and setModelPath do the same thing; either has to be called before
		// init.
		this.modelPath = modelPath;
	}

	/**
	 * 设置TTS合成模型文件路径
	 *
	 * @param modelPath
	 *            模型文件路径,路径名需要包含文件名称
	 */
	public void setModelPath(String modelPath) {
		this.modelPath = modelPath;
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
		this.params.setUserId(userId);
	}

	/**
	 * 设置设备唯一标示ID
	 *
	 * @param deviceId
	 *            设备唯一标识符
	 */
	public void setDeviceId(String deviceId) {
		this.params.setDeviceId(deviceId);
	}

	/**
	 * 设置合成语速
	 *
	 * @param speechRate
	 *            语速
	 */
	public void setSpeechRate(float speechRate) {
		this.params.setSpeechRate(speechRate);
	}

	/**
	 * 设置合成语句左边距
	 *
	 * @param leftMargin
	 */
	public void setLeftMargin(int leftMargin) {
		this.params.setLeftMargin(leftMargin);
	}

	/**
	 * 设置合成语句右边距
	 *
	 * @param rightMargin
	 */
	public void setRightMargin(int rightMargin) {
		this.params.setRightMargin(rightMargin);
	}

	/**
	 * 设置合成音频存放路径
	 *
	 * @param path
	 */
	public void setSavePath(String path) {
		this.params.setSavePath(path);
	}

	/**
	 * 设置合成音量
	 *
	 * @param speechVolume
	 *            音量
	 */
	public void setSpeechVolume(int speechVolume) {
		this.params.setSpeechVolume(speechVolume);
	}

	/**
	 * 设置拟真合成,0-开启；1-关闭；
	 *
	 * @param realBack
	 *            true-开启；false-关闭；
	 */
	public void setRealBack(boolean realBack) {
		// true is stored as 0 and false as 1.
		this.params.setRealBack(realBack?0:1);
	}

	/**
	 * 设置合成语音的语言，中文，英文
	 *
	 * @param language
	 */
	public void setLanguage(int language) {
		// Chinese and any unknown value select cn.sent.syn, English selects en.syn; params gets
		// the raw language value in every case.
		switch (language) {
		case AIConstant.CN_TTS:
			modelManager.setBinName("cn.sent.syn");
			break;
		case AIConstant.EN_TTS:
			modelManager.setBinName("en.syn");
			break;

		default:
			modelManager.setBinName("cn.sent.syn");
			break;
		}
		this.params.setLanguage(language);
	}

	/**
	 * 设置自带的buff是否启用以及播放的buff的大小<br>
	 * 
	 * @param useCache
	 * @param cacheSize
	 *            设置cache大小
	 */
	public void setUseCahce(boolean useCache, int cacheSize) {
		// init reads these values, so this has to be called before init to take effect.
		this.useCache = useCache;
		this.cacheSize = cacheSize;
		// 计算可以最多缓存数量
		int availableCacheSize = (int) (Util.getAvailableExternalMemorySize() / 32 / 20000);
		if (this.cacheSize > availableCacheSize) {
			this.cacheSize = availableCacheSize;
		}
		AILog.debug(TAG, "current available size is: " + availableCacheSize + " , set: " + this.cacheSize);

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

	/**
	 * 给播放器设置当前流属性
	 */
	public void setStreamType(int streamType) {
		this.params.setStreamType(streamType);
	}

	/**
	 * 设置左右两声道的音量<br>
	 * 使用缓存的情况下，可以实时调节音量。
	 * @param left
	 * @param right
	 */
	public void setupVolume(float left, float right) {
        // During cached playback the volume goes to the player; otherwise it goes to the
        // synthesizer, which only exists after init.
        if (currentInUseCache && player != null) {
            player.setVolume(left, right);
            return;
        }
        synthesizer.setVolume(left, right);
	}


	/**
	 * 设置TTS合成采样率
	 */
	public void setSampleRate(AISampleRate sampleRate) {
		this.params.setSampleRate(sampleRate);
	}

	public String getModelName() {
		// Returns the path resolved in init: null before init, or when a full path that does not
		// exist was given.
		return this.modelManager.getResBinPath();
	}
}

package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.common.AILog;
import com.quavador.common.AppLogger;

/**
 * Thin Java wrapper around one native engine instance, whose handle lives in `handle`. Every call
 * after init() passes that handle to the library.
 */
public class AIEngine {
	private static String TAG = AIEngine.class.getName();
	static {
		try {
			AILog.debug(TAG,"before load aiengine library");
			AILog.debug(TAG, "library path = " + System.getProperty("java.library.path"));
			System.loadLibrary("aiengine");
			AILog.debug(TAG,"after load aiengine library");
		} catch (UnsatisfiedLinkError e) {
			AILog.error("VoiceSdk Error",
					"Please check useful libaiengine.so, and put it in your libs dir!");

		}

	}

	public interface aiengine_callback {
		public int run(byte[] id, int type, byte[] data, int size);

	}

	private long handle;

	public final long getHandle() {
		return handle;
	}

	public final long init(String config, Context context) {
		handle = aiengine_new(config, context);
		AILog.debug(TAG,"AIEngine.new():" + handle);
		return handle;
	}

	public final String start(String config, aiengine_callback callback) {
		if (TextUtils.isEmpty(config)) {
			return null;
		}
		// The native side writes the session id into this 64-byte buffer. trim() strips the
		// trailing NUL padding, since trim removes every char up to a space.
		byte[] id = new byte[64];
		int ret;
		AILog.debug(TAG,"AIEngine.start():" + handle);
		ret = aiengine_start(handle, config, id, callback);
		// A negative result is an error code. The caller gets null, the same as for an empty
		// config.
		if (ret < 0) {
			AILog.error(TAG,"AIEngine.start() failed! Error code: " + ret);
			return null;
		}
		return new String(id).trim();
	}

	public final int feed(byte[] data) {
		// The whole array is fed, so its length must match the audio to send.
		return aiengine_feed(handle, data, data.length);
	}

	public final int echo(byte[] data,int size) {
		return aiengine_echo(handle,data,null,size,1);
	}

	public final int stop() {
		AILog.debug(TAG,"AIEngine.stop():" + handle);
		return aiengine_stop(handle);
	}

	public final int cancel() {
		AILog.debug(TAG,"AIEngine.cancel():" + handle);
		return aiengine_cancel(handle);
	}

	public final int delete() {
		AILog.debug(TAG,"AIEngine.delete():" + handle);
		int ret = aiengine_delete(handle);
		AILog.debug(TAG, "AIEngine.delete() finished:" + handle);
		// Later calls pass 0 rather than the deleted handle.
		handle = 0;
		return ret;
	}

	public final String getOption(int type) {
		byte[] data = new byte[1024];
		int ret;
		ret = aiengine_opt(handle, type, data, 1024);
		// ret is taken as the byte count written. Only that many bytes are decoded, and zero or
		// negative yields null.
		if (ret > 0) {
			String opt = new String(data, 0, ret).trim();
			return opt;
		} else {
			return null;
		}
	}

	public final void setOption(byte[] data) {
		AILog.debug(TAG,
				"AIEngine.opt(): type:2 data:" + data.toString() + " :"
						+ handle);
		aiengine_opt(handle, 2, data,
				data.length);
	}

	public static native long aiengine_new(String config, Object context);

	public static native int aiengine_delete(long handle);

	public static native int aiengine_start(long handle, String config, byte[] id, aiengine_callback callback);

	public static native int aiengine_feed(long handle, byte[] data, int size);

	public static native int aiengine_stop(long handle);

    public static native int aiengine_log(long handle, String lua);

	public static native int aiengine_cancel(long handle);

	public static native int aiengine_opt(long handle, int type, byte[] data, int size);

	public static native int aiengine_echo(long handle, byte[] data,byte[] data2 ,int size,int frameSize);



	/**
	 * Native VAD handle from dds_vad_new. deleteVad resets it to 0, and every VAD method passes
	 * whatever value it holds at the time.
	 */
	private long vadHandle;

	/**
	 * Only createSpeexEncoder records this value. The static Speex methods take the handle as an
	 * argument, so callers must keep and pass the returned value themselves.
	 */
	private long speexHandle;
	private static boolean libraryLoaded = false;

	static {
		// Runs once, when the class loads. A load failure is caught so the class still loads, but
		// any native method then throws UnsatisfiedLinkError. Check isLibraryLoaded before
		// creating engines.
		try {
			AppLogger.debug("AIEngine", "before load asr library");
			AppLogger.debug("AIEngine", "library path = " + System.getProperty("java.library.path"));
			// On Android, "asr" resolves to libasr.so in the app's native library directory.
			System.loadLibrary("asr");
			AppLogger.debug("AIEngine", "after load asr library");
			libraryLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			libraryLoaded = false;
			e.printStackTrace();
			AppLogger.error("QuavaDor Error", "Please check useful libasr.so, and put it in your libs dir!");
		}
	}

	public static boolean isLibraryLoaded() {
		return libraryLoaded;
	}

	/**
	 * Definition of the callback interface
	 */
	public interface vad_callback {
		/**
		 * VAD call
		 *
		 * @param type Type
		 * @param buf  Buffer
		 * @param len  Length
		 * @return Result
		 */
		int run(int type, byte[] buf, int len);
	}

	/**
	 * Definition of the callback interface
	 */
	public interface speex_callback {
		/**
		 * Callback of encoding process
		 *
		 * @param receivedByte Received data
		 * @param receivedLen  Length of received data
		 * @param sendedByte   Transmitted data
		 * @param sendedLen    Length of transmitted data
		 * @return Code
		 */
		int speex_run(byte[] receivedByte, int receivedLen, byte[] sendedByte, int sendedLen);
	}


	/**
	 * Create the instance of VAD
	 *
	 * @param config   Configuration
	 * @param callback the callback interface {{@link vad_callback}}.
	 * @return Instance ID
	 */
	public final long createVad(String config, vad_callback callback) {
		// Only the latest handle is kept in this field. An earlier instance is not deleted here.
		vadHandle = dds_vad_new(config, callback);
		AppLogger.debug("AIEngine", "AIEngine.new():" + vadHandle);
		return vadHandle;
	}

	/**
	 * Initialize VAD
	 *
	 * @param params Parameters
	 * @return Code. -1 on failure or empty parameters
	 */
	public final int startVad(String params) {
		// Null or empty params return -1 without calling into native code.
		if (TextUtils.isEmpty(params)) {
			return -1;
		}

		AppLogger.debug("AIEngine", "AIEngine.start():" + vadHandle);
		int ret = dds_vad_start(vadHandle, params);
		// Every negative native code is folded into -1, so the specific error code is visible only
		// in the log.
		if (ret < 0) {
			AppLogger.error("AIEngine", "AIEngine.start() failed! Error code: " + ret);
			return -1;
		}
		return ret;
	}

	/**
	 * Feed audio data to VAD
	 *
	 * @param databuf Buffer
	 * @return Code
	 */
	public final int feedVad(byte[] databuf) {
		// databuf must be non-null. The whole array is fed, because its full length is passed and
		// there is no offset.
		return dds_vad_feed(vadHandle, databuf, databuf.length);
	}


	/**
	 * Terminate VAD
	 *
	 * @return Code
	 */
	public final int stopVad() {
		AppLogger.debug("AIEngine", "AIEngine.stop():" + vadHandle);
		return dds_vad_stop(vadHandle);
	}

	/**
	 * Delete the instance of VAD to free resources
	 */
	public final void deleteVad() {
		AppLogger.debug("AIEngine", "AIEngine.delete():" + vadHandle);
		dds_vad_delete(vadHandle);
		AppLogger.debug("AIEngine", "AIEngine.delete() finished:" + vadHandle);
		// Cleared after the native delete, so later VAD calls on this object pass 0 instead of the
		// freed handle.
		vadHandle = 0;
	}

	public final long createSpeexEncoder(speex_callback callback) {
		speexHandle = speex_encode_new(callback);
		AppLogger.debug("AIEngine", "speex_encode_new():" + speexHandle);
		return speexHandle;
	}

	/**
	 * Static, and it uses the handle argument rather than the speexHandle field.
	 */
	public static int startSpeexEncoder(long handle) {
		AppLogger.debug("AIEngine", "speex_encode_start():" + handle);
		AppLogger.debug("AIEngine", "params: " + handle + " 8 16000 0 2");
		// Fixed arguments, in the parameter order of speex_encode_start: vadTail 8, samplerate
		// 16000, nchannels 0, encoder_quality 2.
		int ret = AIEngine.speex_encode_start(handle, 8, 16000, 0, 2);
		AppLogger.debug("AIEngine", "speex encode start end" + ret);
		// As with startVad, any negative result is reported as -1.
		if (ret < 0) {
			AppLogger.error("AIEngine", "speex_encode_start() failed! Error code: " + ret);
			return -1;
		}
		return ret;
	}

	public static int feedSpeexEncoder(long handle, byte[] databuf) {
		return AIEngine.speex_encode_feed(handle, databuf, databuf.length);
	}


	public static int stopSpeexEncoder(long handle) {
		AppLogger.debug("AIEngine", "speex_encode_stop():" + handle);
		return speex_encode_stop(handle);
	}

	/**
	 * Cancelling deletes the native encoder. The handle must not be fed, stopped or cancelled
	 * again afterwards, and the speexHandle field is not cleared.
	 */
	public static int cancelSpeexEncoder(long handle) {
		AppLogger.debug("AIEngine", "speex_encode_cancel():" + handle);
		return speex_encode_delete(handle);
	}

	/**
	 * Create the VAD instance
	 *
	 * @param config   Configuration
	 * @param callback the callback interface {{@link vad_callback}}.
	 * @return Instance
	 */
	public static native long dds_vad_new(String config, vad_callback callback);

	/**
	 * Initialize VAD
	 *
	 * @param param  Pointer
	 * @param params Parameters
	 * @return Mark
	 */
	public static native int dds_vad_start(long param, String params);

	/**
	 * Feed audio data to VAD
	 *
	 * @param param   Pointer
	 * @param databuf Buffer
	 * @param len     Buffer length
	 * @return Code
	 */
	public static native int dds_vad_feed(long param, byte[] databuf, int len);

	/**
	 * Stop VAD
	 *
	 * @param param Pointer
	 * @return Code
	 */
	public static native int dds_vad_stop(long param);

	/**
	 * Cancel VAD
	 *
	 * @param param Pointer
	 * @return Code
	 */
	public static native int dds_vad_cancel(long param);

	/**
	 * Delete VAD
	 *
	 * @param param Pointer
	 * @return Code
	 */
	public static native int dds_vad_delete(long param);

	/**
	 * Get recording ID
	 *
	 * @return Recording ID
	 */
	public static native String get_recordid();

	/**
	 * Create the Speex encoder instance
	 *
	 * @param callback Speex callback
	 * @return Instance
	 */
	public static native long speex_encode_new(speex_callback callback);

	/**
	 * Start encoding
	 *
	 * @param param           Pointer
	 * @param vadTail         Tail
	 * @param samplerate      Sample Rate
	 * @param nchannels       Channel number
	 * @param encoder_quality Encoding quality
	 * @return Code
	 */
	public static native int speex_encode_start(long param, int vadTail, int samplerate, int nchannels, int encoder_quality);

	/**
	 * Data
	 *
	 * @param param   Pointer
	 * @param databuf Buffer
	 * @param len     Length
	 * @return Code
	 */
	public static native int speex_encode_feed(long param, byte[] databuf, int len);

	/**
	 * Stop encoding
	 *
	 * @param param Pointer
	 * @return Code
	 */
	public static native int speex_encode_stop(long param);

	/**
	 * Delete Speex
	 *
	 * @param param Pointer
	 * @return Code
	 */
	public static native int speex_encode_delete(long param);
}

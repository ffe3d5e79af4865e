package com.quavador;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.common.AILog;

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
		String result = new String(id).trim();
		return result;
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

}

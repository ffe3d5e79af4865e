package com.quavador.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Helpers for resources, device facts and audio bytes.
 */
public final class Util {

    private static final String TAG = "Util";
    private static String did;

    private Util() {
    }

    /** Where resources copied from the app's assets live (the app's files dir). */
    public static String getResourceDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Copies the asset resName into the resource dir under the same name.
     * @return 0 on success, -1 when the asset cannot be read or the copy fails
     */
    public static int copyResource(Context context, String resName) {
        return copyResource(context, resName, null);
    }

    /**
     * Copies the asset resName into the resource dir as destName (resName when null).
     * @return 0 on success, -1 when the asset cannot be read or the copy fails
     */
    public static int copyResource(Context context, String resName, String destName) {
        if (context == null || TextUtils.isEmpty(resName)) {
            return -1;
        }
        File dest = new File(getResourceDir(context), destName == null ? resName : destName);
        File dir = dest.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (InputStream in = context.getAssets().open(resName);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return 0;
        } catch (Exception e) {
            AILog.w(TAG, "copy " + resName + " failed: " + e);
            return -1;
        }
    }

    /** The app's external cache dir (the internal one when there is none). */
    public static String getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    /** Free bytes on external storage. */
    public static long getAvailableExternalMemorySize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /** The device id: ANDROID_ID, or a random id kept for the process when there is none. */
    public static synchronized String getDid(Context context) {
        if (did == null) {
            did = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(did)) {
                did = UUID.randomUUID().toString().replace("-", "");
            }
        }
        return did;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Audio quality the network carries: 8 on Wi-Fi or ethernet, 6 on another connected
     * network, 4 without one.
     */
    public static int getNetworkQuality(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return 4;
        }
        int type = info.getType();
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET ? 8 : 6;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** Whether the code runs under Robolectric rather than on a device. */
    public static boolean isUnitTesting() {
        return "robolectric".equals(Build.FINGERPRINT);
    }

    /** The bytes as UTF-8 text, without the NUL padding of native buffers. */
    public static String newUTF8String(byte[] data) {
        return new String(data, StandardCharsets.UTF_8).trim();
    }

    /** Little-endian 16-bit samples of PCM bytes (an odd last byte is dropped). */
    public static short[] toShortArray(byte[] data) {
        short[] samples = new short[data.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        }
        return samples;
    }

    /** Loudness of the samples in dB (10*log10 of the mean square); 0 for silence. */
    public static double calcVolume(short[] samples) {
        if (samples.length == 0) {
            return 0;
        }
        double sum = 0;
        for (short s : samples) {
            sum += (double) s * s;
        }
        double mean = sum / samples.length;
        return mean < 1 ? 0 : 10 * Math.log10(mean);
    }

    /** SHA-1 of the UTF-8 text, as lower-case hex. */
    public static String SHA1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

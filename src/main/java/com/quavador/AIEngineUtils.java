/*
 * Holds a mutable string array and an enabled flag, and offers two static helpers: one adds a key
 * to a JSONObject without throwing, the other reports whether the active network is available.
 */
package com.quavador;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Engine Utilities
 *
 * @hide
 */
public class AIEngineUtils {

    private String[] values;

    private boolean enabled = false;

    public AIEngineUtils() {
    }

    public final void setValues(String[] values) {
        this.values = values;
    }

    public final String[] getValues() {
        return values;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static void putJsonValue(JSONObject jo, String key, Object value) {
        try {
            // A JSONException, for example for a NaN or infinite number, is printed and swallowed,
            // so the caller gets no signal and the key is simply not added.
            jo.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Detect the availability of the network
     *
     * @param context Context
     * @return Network is available or not
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context, or no active network, gives false; otherwise the answer is
        // NetworkInfo.isAvailable for the active network.
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }

        return false;
    }
}

/*
 * Runs one cloud synthesis request on its own thread. It readies the player with the listener,
 * then uses OkHttp to post the extra text as refText JSON to the URL that TtsParams.toString
 * produces. On success it caches and plays the returned audio. Each handled failure reports 70916
 * or 70911 to the listener and resets engine state with AICloudTTSEngine.updateState(0).
 */
package com.quavador.tts2;

import com.quavador.AIEngineUtils;
import com.quavador.AIError;
import com.quavador.QuavaDor;
import com.quavador.export.engines.AICloudTTSEngine;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.tts.TtsParams;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public final class TtsRequestThread extends Thread {

    TtsPlayer player;
    AITTSListener listener;
    TtsParams request;
    private MediaType jsonType = MediaType.parse("application/json; charset=utf-8");

    public TtsRequestThread(TtsPlayer player, AITTSListener listener,
                            TtsParams request) {
        this.player = player;
        this.listener = listener;
        this.request = request;
    }

    @Override
    public final void run() {
        request.toString();
        // Must come before any getAudioSessionId or cacheStream call, because it creates or resets
        // the MediaPlayer they use.
        player.setListener(listener);
        String text = request.getExtra();
        JSONObject jsonArg = new JSONObject();
        try {
            jsonArg.put("refText", text);
        } catch (JSONException e) {
            listener.onError(player.getAudioSessionId(), new AIError(70916, "JSON数据解析异常"));
            AICloudTTSEngine.updateState(0);
            return;
        }
        final RequestBody body = RequestBody.create(jsonType, jsonArg.toString());
        final OkHttpClient client = new OkHttpClient();
        final Call call = client.newCall((new Request.Builder()).url(request.toString()).post(body).build());
        // Without a network, nothing is sent and the error is reported right away on this thread.
        if (AIEngineUtils.isNetworkAvailable(QuavaDor.getContext())) {
            // enqueue returns immediately and OkHttp runs these callbacks on its own threads, so
            // run ends before any audio arrives.
            call.enqueue(new Callback() {
                @Override
                public final void onFailure(Call call, IOException e) {
                    // Ready again before the listener hears of it, so it may speak from onError.
                    AICloudTTSEngine.updateState(0);
                    listener.onError(player.getAudioSessionId(), new AIError(70911, "网络错误"));
                }

                @Override
                public final void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A non-success status becomes an IOException so it is handled by the same
                        // catch as caching and playback failures.
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        player.cacheStream(response.body().byteStream(), request);
                        new EmptyTask();
                        // An error status, caching, preparation or start failures are reported as
                        // 70911 and reset the engine state.
                        player.play();
                    } catch (IOException | IllegalStateException e) {
                        listener.onError(player.getAudioSessionId(), new AIError(70911, "网络错误:" + e.toString()));
                        AICloudTTSEngine.updateState(0);
                        return;
                    } finally {
                        // Runs on success and on failure, releasing the connection after the body
                        // has been read or abandoned.
                        response.close();
                    }
                }
            });
            return;

        } else {
            listener.onError(player.getAudioSessionId(), new AIError(70911, "网络错误"));
            AICloudTTSEngine.updateState(0);
            return;
        }
    }
}

/*
 * Stands in for the cloud ASR service that AsrThread reaches over a WebSocket.
 * Per utterance: a text frame with the params JSON, binary audio frames, then an empty binary
 * frame; the answer is one result JSON with eof 1, computed from the audio (16-bit PCM at the
 * params' audio.sampleRate: total and voiced time by 20 ms frame energy) and the params
 * (recordId, sessionId). The socket stays open for the next utterance. The audio arrives as PCM
 * because the native stand-in's speex_encode_* hands the PCM on unencoded.
 */
package com.quavador.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public final class CloudAsrServer implements Closeable {

    /** Mean absolute sample level above which a 20 ms frame counts as voiced. */
    static final int VOICE_LEVEL = 1000;

    private final MockWebServer server = new MockWebServer();

    public CloudAsrServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Session());
            }
        });
        server.start();
    }

    /** Base URL for SpeechParams.setServerUrl. */
    public String url() {
        return "ws://" + server.getHostName() + ":" + server.getPort() + "/asr";
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    static final class Session extends WebSocketListener {
        private JSONObject params = new JSONObject();
        private final ByteArrayOutputStream audio = new ByteArrayOutputStream();

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                params = new JSONObject(text);
            } catch (JSONException e) {
                webSocket.send("{\"errId\":10001,\"error\":\"params are not JSON\"}");
                return;
            }
            audio.reset();
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (bytes.size() > 0) {
                audio.write(bytes.toByteArray(), 0, bytes.size());
            } else {
                webSocket.send(result().toString());
                audio.reset();
            }
        }

        private JSONObject result() {
            JSONObject format = params.optJSONObject("audio");
            int rate = format == null ? 16000 : format.optInt("sampleRate", 16000);
            byte[] pcm = audio.toByteArray();
            int frame = rate / 50 * 2;
            int frames = pcm.length / frame, voiced = 0;
            for (int f = 0; f < frames; f++) {
                long sum = 0;
                for (int i = f * frame; i + 1 < (f + 1) * frame; i += 2) {
                    sum += Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
                }
                if (sum / (frame / 2) > VOICE_LEVEL) {
                    voiced++;
                }
            }
            JSONObject json = new JSONObject();
            try {
                JSONObject res = new JSONObject();
                res.put("rec", voiced > 0 ? "speech" : "");
                res.put("conf", frames == 0 ? 0 : (double) voiced / frames);
                res.put("audioMs", pcm.length * 1000L / (rate * 2));
                res.put("speechMs", voiced * 20);
                json.put("recordId", params.optString("recordId"));
                json.put("sessionId", params.optString("sessionId"));
                json.put("eof", 1);
                json.put("result", res);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json;
        }
    }
}

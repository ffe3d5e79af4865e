/*
 * Stands in for the cloud TTS service that TtsRequestThread posts to.
 * POST {"refText": text} with speaker, speed and volume in the query answers a WAV file of
 * 16 kHz 16-bit mono PCM made from the text: one tone of CHAR_MS / speed per character, its
 * pitch from the character and the speaker, its level from volume (0..100).
 */
package com.quavador.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class CloudTtsServer implements Closeable {

    public static final int RATE = 16000;
    public static final int CHAR_MS = 200;

    private final MockWebServer server = new MockWebServer();

    public CloudTtsServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                String text;
                try {
                    text = new JSONObject(request.getBody().readUtf8()).getString("refText");
                } catch (JSONException e) {
                    return new MockResponse().setResponseCode(400);
                }
                byte[] wav = synthesize(text, url.queryParameter("speaker"),
                        Double.parseDouble(url.queryParameter("speed")),
                        Integer.parseInt(url.queryParameter("volume")));
                return new MockResponse().setHeader("Content-Type", "audio/wav")
                        .setBody(new Buffer().write(wav));
            }
        });
        server.start();
    }

    /** URL for the TtsParams URL setting. */
    public String url() {
        return server.url("/tts").toString();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    static byte[] synthesize(String text, String speaker, double speed, int volume) {
        int perChar = (int) (RATE * CHAR_MS / 1000 / speed);
        int samples = perChar * text.length();
        double level = 32767 * Math.min(100, Math.max(0, volume)) / 100.0;
        int base = 150 + Math.floorMod(String.valueOf(speaker).hashCode(), 100);
        byte[] wav = new byte[44 + samples * 2];
        header(wav, samples * 2);
        for (int i = 0; i < samples; i++) {
            double hz = base + text.charAt(i / perChar) % 50 * 10;
            short s = (short) (level * Math.sin(2 * Math.PI * hz * i / RATE));
            wav[44 + 2 * i] = (byte) s;
            wav[45 + 2 * i] = (byte) (s >> 8);
        }
        return wav;
    }

    private static void header(byte[] b, int dataLen) {
        System.arraycopy("RIFF".getBytes(), 0, b, 0, 4);
        le(b, 4, 36 + dataLen, 4);
        System.arraycopy("WAVEfmt ".getBytes(), 0, b, 8, 8);
        le(b, 16, 16, 4);
        le(b, 20, 1, 2);
        le(b, 22, 1, 2);
        le(b, 24, RATE, 4);
        le(b, 28, RATE * 2, 4);
        le(b, 32, 2, 2);
        le(b, 34, 16, 2);
        System.arraycopy("data".getBytes(), 0, b, 36, 4);
        le(b, 40, dataLen, 4);
    }

    private static void le(byte[] b, int off, int v, int n) {
        for (int i = 0; i < n; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }
}

/*
 * Drives AsrProcessor end to end: QuavaDor.init, initProcessor with a VAD config, then start, fed
 * or recorded audio, and stop, cancel or release, against a local CloudAsrServer whose final
 * result reports how much audio and speech it received. Audio is 16 kHz 16-bit mono PCM, a tone
 * followed by silence, fed in 100 ms chunks, or served to the microphone through ShadowAudioRecord
 * when custom feed is off. Callbacks are posted to the main looper, so every wait goes through
 * await, which idles that looper until a condition holds. The last test checks WebSocketClient
 * directly: a close from an earlier socket that is handled late must not disturb the next
 * connection.
 */
package com.quavador.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.QuavaDor;
import com.quavador.callback.AsrEventCallback;
import com.quavador.params.AsrParams;
import com.quavador.params.PauseParams;
import com.quavador.stubs.CloudAsrServer;
import com.quavador.tts.TtsBaseConfig;
import com.quavador.tts.TtsJsonConfig;
import com.quavador.websocket.ResultCallback;
import com.quavador.websocket.WebSocketClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** QuavaDor.init, then AsrProcessor with the native VAD stand-in and the cloud ASR stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AsrProcessorTest {

    /** 16 kHz, 16-bit mono: 3200 bytes per 100 ms. */
    private static final int CHUNK = 3200;

    private CloudAsrServer server;
    private AsrProcessor processor;
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty Events.
     */
    private final Events events = new Events();

    /** Callbacks arrive on the main looper, which the test idles. */
    static final class Events implements AsrEventCallback {
        /**
         * Event names in arrival order; onRmsChanged adds "rms" only when the last entry is not
         * already "rms", so a run of volume updates shows as one entry.
         */
        final List<String> log = new ArrayList<>();
        final List<AIResult> results = new ArrayList<>();
        /**
         * null until onInit has run, which is what init's await waits for.
         */
        Integer init;
        AIError error;
        /**
         * Counts onBufferReceived calls, one per buffer passed on.
         */
        int buffers;

        @Override public void onInit(int status) { init = status; }
        @Override public void onError(AIError e) { error = e; log.add("error " + e.getErrId()); }
        @Override public void onReadyForSpeech() { log.add("ready"); }
        @Override public void onBeginningOfSpeech() { log.add("begin"); }
        @Override public void onEndOfSpeech() { log.add("end"); }
        @Override public void onBufferReceived(byte[] buffer) { buffers++; }
        @Override public void onResults(AIResult r) { results.add(r); log.add("result"); }
        @Override public void onRmsChanged(float rms) {
            if (log.isEmpty() || !log.get(log.size() - 1).equals("rms")) log.add("rms");
        }
    }

    @Before
    public void setUp() throws Exception {
        // QuavaDor.init must return 0 before any processor is made.
        assertEquals(0, QuavaDor.init(RuntimeEnvironment.getApplication()));
        server = new CloudAsrServer();
    }

    @After
    public void tearDown() throws Exception {
        // Released before the server closes; processor is still null when a test failed before
        // init.
        if (processor != null) processor.release();
        server.close();
        // Drops the microphone source set by microphoneGives so the next test starts without one.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms each round, about 10 s in
     * all; the final assert names what was awaited if it never happened.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private void init(boolean customFeed, TtsJsonConfig vad) throws InterruptedException {
        TtsBaseConfig config = new TtsBaseConfig();
        // true selects custom feed, where audio comes from feed calls; false makes the processor
        // record from the microphone, as the timeout test uses.
        config.setEnabled(customFeed);
        processor = new AsrProcessor();
        processor.initProcessor(events, config, vad);
        await("onInit", () -> events.init != null);
    }

    private AsrParams params(String url) {
        AsrParams params = new AsrParams();
        params.setServerUrl(url);
        return params;
    }

    /** 100 ms chunks: a 500 Hz tone of the given ms (level 8000), then silence. */
    private static byte[] audio(int toneMs, int silenceMs) {
        // 32 bytes per ms, 16 samples of 2 bytes each: audio(600, 600) gives 38400 bytes, 12
        // chunks, the first 9600 samples tone and the rest zeros.
        byte[] pcm = new byte[(toneMs + silenceMs) * 32];
        for (int i = 0; i < toneMs * 16; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 500 * i / 16000));
            // Little-endian: low byte first, then the high byte.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private void feed(byte[] pcm) {
        for (int off = 0; off < pcm.length; off += CHUNK) {
            // copyOfRange pads with zeros past the end, so a length that is not a multiple of
            // CHUNK still sends full chunks; every call here uses whole 100 ms.
            processor.feed(Arrays.copyOfRange(pcm, off, off + CHUNK));
        }
    }

    private JSONObject lastResult() throws Exception {
        AIResult r = events.results.get(events.results.size() - 1);
        // The result read must be the final one and carry eof 1; its inner result object holds the
        // server's counts.
        assertTrue(r.isLast());
        JSONObject json = new JSONObject(r.getResultObject().toString());
        assertEquals(1, json.getInt("eof"));
        return json.getJSONObject("result");
    }

    @Test
    public void customFeedRunsVadThenCloudResult() throws Exception {
        init(true, new TtsJsonConfig());
        assertEquals(Integer.valueOf(0), events.init);

        // Default PauseParams, so the VAD decides speech: the feed is 200 ms silence, 600 ms tone,
        // 600 ms silence, 14 chunks in all.
        processor.start(params(server.url()), new PauseParams());
        byte[] silence = audio(0, 200);
        feed(silence);
        feed(audio(600, 600));
        await("result", () -> !events.results.isEmpty());

        // rms entries are collapsed per run, so volume updates before begin and between begin and
        // end show once each.
        assertEquals(Arrays.asList("rms", "begin", "rms", "end", "result"), events.log);
        // At least 11 of the 14 fed chunks are expected to come back as buffers.
        assertTrue(events.buffers >= 11);
        // The server heard the audio the VAD passed on up to the end of speech.
        assertEquals(600, lastResult().getInt("speechMs"));

        // Release ends both workers, the VAD one too.
        processor.release();
        // executor is read by reflection; after release it must terminate within 5 s, which fails
        // if a worker is still running.
        ExecutorService workers = ReflectionHelpers.getField(processor, "executor");
        assertTrue(workers.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void initFailsWhenTheVadCannotStart() throws Exception {
        TtsJsonConfig vad = new TtsJsonConfig();
        // A path that does not exist makes the VAD fail to start, expected as init status -1.
        vad.setResBinPath("/no/such/vad.bin");
        init(true, vad);
        assertEquals(Integer.valueOf(-1), events.init);
    }

    @Test
    public void stopEndsPushToTalkAndCancelDropsTheUtterance() throws Exception {
        init(true, new TtsJsonConfig());
        PauseParams noVad = new PauseParams();
        // With record disabled in PauseParams, no ready, begin, end or rms callbacks are expected,
        // only a result after stop.
        noVad.setRecordEnabled(false);

        processor.start(params(server.url()), noVad);
        feed(audio(500, 0));
        // cancel drops the 500 ms fed so far with no result, which the single "result" entry below
        // confirms.
        processor.cancel();

        processor.start(params(server.url()), noVad);
        feed(audio(400, 100));
        processor.stop();
        await("result", () -> !events.results.isEmpty());

        JSONObject result = lastResult();
        // Only the second utterance counts: 400 ms tone plus 100 ms silence is 500 ms of audio,
        // 400 of it speech.
        assertEquals(500, result.getInt("audioMs"));
        assertEquals(400, result.getInt("speechMs"));
        assertEquals(Arrays.asList("result"), events.log);
    }

    @Test
    public void unreachableServerGives70911() throws Exception {
        // Closing the server first leaves its URL with no listener, so the connection fails.
        server.close();
        init(true, new TtsJsonConfig());
        processor.start(params(server.url()), new PauseParams());
        await("error", () -> events.error != null);
        assertEquals(70911, events.error.getErrId());
    }

    private static void microphoneGives(byte[] pcm) {
        // Serves pcm in a loop, pos wrapping by modulo, and always reports the full size read, so
        // the microphone never runs dry.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int pos;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, pos++) data[offset + i] = pcm[pos % pcm.length];
                return size;
            }
        });
    }

    @Test
    public void recorderTimeoutsGiveNoSpeechAndMaxSpeechErrors() throws Exception {
        init(false, new TtsJsonConfig());
        AsrParams params = params(server.url());
        // A short wait timeout and a record timeout of 1: silence trips the first, endless tone
        // the second.
        params.setWaitTimeout(300);
        params.setRecordTimeout(1);

        // 100 ms of silence repeated: no speech ever starts, expected error 70904.
        microphoneGives(audio(0, 100));
        processor.start(params, new PauseParams());
        await("no speech", () -> events.error != null);
        assertEquals(70904, events.error.getErrId());

        // Cleared so the second round's error and log stand alone.
        events.error = null;
        events.log.clear();
        // A repeated 100 ms tone never ends speech, so the record timeout fires; ready and begin
        // must have come first.
        microphoneGives(audio(100, 0));
        processor.start(params, new PauseParams());
        await("max speech", () -> events.error != null);
        assertEquals(70905, events.error.getErrId());
        assertTrue(events.log.toString(), events.log.containsAll(Arrays.asList("ready", "begin")));
    }

    /**
     * True when some thread's top frame is WebSocketClient.reset, which the test takes as OkHttp's
     * thread waiting on the client while the test holds its monitor.
     */
    private static boolean blockedInReset() {
        return Thread.getAllStackTraces().values().stream().anyMatch(st -> st.length > 0
                && st[0].getClassName().equals(WebSocketClient.class.getName()) && st[0].getMethodName().equals("reset"));
    }

    @Test
    public void anOldSocketsLateCloseLeavesTheNextSocket() throws Exception {
        // The first upgraded socket closes right after opening; the second echoes each text
        // message back.
        MockWebServer echo = new MockWebServer();
        echo.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) { ws.close(1000, "bye"); }
        }));
        echo.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onMessage(WebSocket ws, String text) { ws.send(text); }
        }));
        // Synchronized because OkHttp calls back on its own threads.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        ResultCallback callback = new ResultCallback() {
            @Override public void onResult(String result) { heard.add(result); }
            @Override public void onError(String error) { heard.add("error"); }
        };
        String url = echo.url("/asr").toString();
        WebSocketClient client = new WebSocketClient();
        // Holding the client's monitor keeps the first socket's close from being handled until
        // after close and the second connect have run, so it arrives late.
        synchronized (client) {
            client.connect(url, callback);
            // The first socket's close arrives as cancel and the next connect run: OkHttp's thread waits.
            await("onClosing", AsrProcessorTest::blockedInReset);
            client.close();
            client.connect(url, callback);
        }
        // Once the lock is released the old close runs; the new socket must still echo, and heard
        // must hold only "next", with no error entry from the old socket.
        await("old close handled", () -> !blockedInReset());
        client.sendText("next");
        await("echo", () -> heard.contains("next"));
        assertEquals(Arrays.asList("next"), heard);
        client.destroy();
        echo.shutdown();
    }
}

/*
 * Tests the local and cloud TTS engines by capturing every PCM chunk written to Robolectric's
 * shadow AudioTrack into played and recording listener callbacks in Events. setUp writes a
 * one-byte model file, gives external storage nonzero block counts and registers the capturing
 * listener, which tearDown removes. Each test speaks, blocks in awaitDone, then compares the
 * captured byte count with pcmBytes, the callback log and, for cached speech, the WAV file under
 * ttsCache. holdFirstChunk stalls the writing thread after one chunk, so pause or stop can be
 * issued while playback is provably under way.
 */
package com.quavador.synth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Environment;

import com.quavador.AIError;
import com.quavador.export.engines.AICloudTTSEngine;
import com.quavador.export.engines.AILocalTTSEngine;
import com.quavador.export.listeners.AITTSListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Local TTS with its cache, and the native half of cloud TTS: audio reaches the AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class TtsEnginesTest {
    private Context context;
    private File model;
    /**
     * Receives bytes on the engine's playback thread, so every access synchronizes on this stream
     * itself.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Kept in a field so tearDown can remove this same listener instance.
     */
    private ShadowAudioTrack.OnAudioDataWrittenListener audio;

    /** Records the engine's events; done counts onCompletion. */
    static final class Events implements AITTSListener {
        final List<String> log = new ArrayList<>();
        final CountDownLatch init = new CountDownLatch(1);
        /**
         * Volatile because awaitDone swaps in a fresh latch on the test thread while onCompletion
         * counts it down on an engine thread; tests also read it directly after awaitDone has
         * reset it.
         */
        volatile CountDownLatch done = new CountDownLatch(1);

        /**
         * Callbacks are synchronized with log(), because they arrive on engine threads while the
         * test thread copies the list.
         */
        @Override public synchronized void onInit(int status) { log.add("init " + status); init.countDown(); }
        @Override public synchronized void onError(String id, AIError error) { log.add("error " + error.getErrId()); }
        @Override public synchronized void onReady(String id) { log.add("ready " + id); }
        @Override public synchronized void onCompletion(String id) { log.add("done " + id); done.countDown(); }
        /**
         * Only calls with b true are logged, keeping the total: for four Han characters and two
         * punctuation marks that is 4*200 + 2*150 = 1100.
         */
        @Override public synchronized void onProgress(int time, int total, boolean b) { if (b) log.add("progress " + total); }

        /**
         * Returns a copy, so assertions can read it while callbacks keep appending.
         */
        synchronized List<String> log() { return new ArrayList<>(log); }

        void awaitInit() throws InterruptedException { assertTrue(init.await(10, TimeUnit.SECONDS)); }

        void awaitDone() throws InterruptedException {
            // On timeout the assertion message is the log so far, showing how far the engine got.
            assertTrue(log().toString(), done.await(10, TimeUnit.SECONDS));
            // A new latch makes the next awaitDone wait for the next onCompletion rather than pass
            // on this one.
            done = new CountDownLatch(1);
        }
    }

    /** The stand-in's tone lengths at 16 kHz: 200 ms per Han character, 150 ms per punctuation. */
    private static int pcmBytes(int han, int punct) {
        // 32 bytes a millisecond is 16 samples of two bytes; pcmBytes(4, 2) = (800 + 300) * 32 =
        // 35200.
        return (han * 200 + punct * 150) * 32;
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        model = new File(context.getFilesDir(), "tts/model.bin");
        model.getParentFile().mkdirs();
        // The model file only has to exist with content; the cache, pause, bad-cache and stop
        // tests pass this path.
        Files.write(model.toPath(), new byte[]{1});
        // Without registered stats the shadow StatFs for external storage would report no blocks,
        // so any free-space query on it would see zero.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        audio = new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                synchronized (played) {
                    played.write(data, 0, data.length);
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(audio);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(audio);
    }

    private byte[] played(boolean reset) {
        synchronized (played) {
            byte[] b = played.toByteArray();
            // Resetting lets the next speak's audio be compared on its own.
            if (reset) played.reset();
            return b;
        }
    }

    private AILocalTTSEngine local(Events events, boolean cache, String modelPath) throws InterruptedException {
        AILocalTTSEngine engine = AILocalTTSEngine.createInstance();
        engine.setModelPath(modelPath);
        // Caching is off unless asked for; the cache tests pass true here.
        if (cache) engine.setUseCahce(true, 5);
        engine.init(context, events, "key", "secret");
        // Waits only for onInit to arrive; the status is checked through the log in individual
        // tests.
        events.awaitInit();
        return engine;
    }

    private File cacheFile() {
        File[] files = new File(context.getExternalCacheDir(), "ttsCache").listFiles();
        // Exactly one cached file is expected, since each cache test speaks a single text.
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * Holds the thread that writes the next audio chunk until release counts down; the returned
     * latch opens when that chunk is written.
     */
    private static CountDownLatch holdFirstChunk(final CountDownLatch release) {
        final CountDownLatch firstChunk = new CountDownLatch(1);
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                // Only the first chunk after registration blocks; once the count is zero, later
                // chunks pass straight through.
                if (firstChunk.getCount() > 0) {
                    firstChunk.countDown();
                    try {
                        // The timeout keeps the engine thread from hanging if a test fails before
                        // releasing the latch.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag the engine thread would otherwise lose.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
        return firstChunk;
    }

    @Test
    public void localSpeakPlaysAndSavesTheTextsAudio() throws Exception {
        Events events = new Events();
        // A bare name rather than a file path, unlike the model path used by the other local
        // tests.
        AILocalTTSEngine engine = local(events, false, "tts.bin"); // an asset's name
        File saved = new File(context.getFilesDir(), "out/hello.wav");
        engine.setSavePath(saved.getPath());
        engine.speak("你好，世界。", "u1");
        events.awaitDone();

        byte[] pcm = played(false);
        // "你好，世界。" holds four Han characters and two punctuation marks, so 35200 bytes.
        assertEquals(pcmBytes(4, 2), pcm.length);
        assertEquals(Arrays.asList("init 0", "ready u1", "progress 1100", "done u1"), events.log());
        byte[] wav = Files.readAllBytes(saved.toPath());
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // A 44-byte RIFF header followed by exactly the PCM that reached the AudioTrack.
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
        engine.destory();
    }

    @Test
    public void cloudSpeakRunsTheTextThroughTheEngineAndPlayer() throws Exception {
        Events events = new Events();
        AICloudTTSEngine engine = AICloudTTSEngine.createInstance();
        engine.init(context, events, "key", "secret");
        events.awaitInit();
        engine.speak("今天天气好！", "c1");
        events.awaitDone();

        // Five Han characters and one "！" give (1000 + 150) * 32 = 36800 bytes, and progress 1150.
        assertEquals(pcmBytes(5, 1), played(false).length);
        assertEquals(Arrays.asList("init 0", "ready c1", "progress 1150", "done c1"), events.log());
        engine.destory();
    }

    @Test
    public void repeatedTextPlaysTheCachedFileAfterDestoryAndInit() throws Exception {
        Events events = new Events();
        AILocalTTSEngine engine = local(events, true, model.getPath());
        engine.speak("缓存。", "a");
        events.awaitDone();
        engine.destory();

        // Mark the cached audio, so playing it differs from synthesizing again.
        File cached = cacheFile();
        byte[] wav = Files.readAllBytes(cached.toPath());
        // Overwriting the data after the 44-byte header with 7s makes a replay of the cache
        // distinguishable from new synthesis.
        Arrays.fill(wav, 44, wav.length, (byte) 7);
        Files.write(cached.toPath(), wav);
        // Discards the first engine's audio so only the second engine's playback is compared.
        played(true);

        Events again = new Events();
        AILocalTTSEngine second = local(again, true, model.getPath());
        second.speak("缓存。", "b");
        again.awaitDone();
        // The second engine, created after destory, plays the marked bytes, so the cache outlives
        // the engine and is found again by the same text.
        assertArrayEquals(Arrays.copyOfRange(wav, 44, wav.length), played(false));
        assertEquals("done b", again.log().get(again.log().size() - 1));
        second.destory();
    }

    @Test
    public void pauseHoldsTheCachedReplayUntilResume() throws Exception {
        Events events = new Events();
        final AILocalTTSEngine engine = local(events, true, model.getPath());
        engine.speak("暂停一下再继续。", "a");
        // The first speak fills the cache, so the second one replays the cached file.
        events.awaitDone();
        final CountDownLatch paused = new CountDownLatch(1);
        final CountDownLatch firstChunk = holdFirstChunk(paused);
        engine.speak("暂停一下再继续。", "b");
        assertTrue(firstChunk.await(10, TimeUnit.SECONDS));
        engine.pause();
        paused.countDown();

        // Done must not arrive during the one second after the released chunk, which shows
        // playback is held by the pause.
        assertFalse(events.done.await(1, TimeUnit.SECONDS));
        engine.resume();
        events.awaitDone();
        engine.destory();
    }

    @Test
    public void badCachedFileIsSynthesizedAgain() throws Exception {
        Events events = new Events();
        AILocalTTSEngine engine = local(events, true, model.getPath());
        engine.speak("坏缓存。", "a");
        events.awaitDone();
        byte[] first = played(true);
        File cached = cacheFile();
        // 100 zero bytes have no RIFF header, so the cached file cannot be used as it is.
        Files.write(cached.toPath(), new byte[100]);

        engine.speak("坏缓存。", "b");
        events.awaitDone();
        // The second speak synthesizes again and yields the same audio as the first, with no error
        // reported.
        assertArrayEquals(first, played(false));
        assertTrue(events.log().toString(), !events.log().toString().contains("error"));
        byte[] wav = Files.readAllBytes(cached.toPath());
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The cache is rewritten as a header plus the freshly synthesized PCM.
        assertEquals(44 + first.length, wav.length);
        engine.destory();
    }

    @Test
    public void stopDuringPlaybackEndsItWithoutCompletion() throws Exception {
        Events events = new Events();
        final AILocalTTSEngine engine = local(events, false, model.getPath());
        final CountDownLatch stopped = new CountDownLatch(1);
        final CountDownLatch firstChunk = holdFirstChunk(stopped);
        engine.speak("这是一段很长的文字，它有好几个句子。还没有读完就停了。", "long");
        assertTrue(firstChunk.await(10, TimeUnit.SECONDS));
        engine.stop();
        stopped.countDown();

        // Unstopped, the rest would be written and completed within milliseconds.
        assertFalse(events.done.await(1, TimeUnit.SECONDS));
        // 3200 bytes is 100 ms at 32 bytes a millisecond: only the chunk held before stop was ever
        // written.
        assertEquals(3200, played(false).length);
        // Neither progress nor done is logged once stop ends the session.
        assertEquals(Arrays.asList("init 0", "ready long"), events.log());
        engine.destory();
    }
}

/*
 * Drives AICloudTTSEngine's HTTP path against CloudTtsServer, with playback run by Robolectric's
 * ShadowMediaPlayer on the main looper. Each test calls init, which creates the engine, registers
 * Events and points it at the server; tearDown releases that engine and closes the server. Because
 * callbacks come from request, timer and main threads, await idles the main looper and sleeps 10
 * ms up to 1000 times until an event has appeared n times, while play advances the looper clock so
 * the shadow player progresses by a given time.
 */
package com.quavador.tts2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.quavador.AIError;
import com.quavador.QuavaDor;
import com.quavador.export.engines.AICloudTTSEngine;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.stubs.CloudTtsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** AICloudTTSEngine's HTTP half against the cloud TTS stand-in, played by ShadowMediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class CloudTtsHttpTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private CloudTtsServer server;
    private AICloudTTSEngine engine;
    /**
     * One instance per test, so when a test calls init twice both engines log into the same list.
     */
    private final Events events = new Events();

    /** Callbacks come from the request, timer and main threads; repeated progress is kept once. */
    static final class Events implements AITTSListener {
        private final List<String> log = new ArrayList<>();

        private synchronized void add(String e) {
            // A progress entry is dropped when it equals the previous entry; this reads the last
            // entry, so it relies on init having been logged first.
            if (!e.startsWith("progress") || !log.get(log.size() - 1).equals(e)) log.add(e);
        }

        @Override public void onInit(int status) { add("init " + status); }
        @Override public void onError(String id, AIError error) { add("error " + error.getErrId()); }
        @Override public void onReady(String id) { add("ready"); }
        @Override public void onCompletion(String id) { add("done"); }
        @Override public void onProgress(int time, int total, boolean b) {
            // Ticks before the end all log as plain "progress" and collapse to one entry; the
            // final tick logs as total/total.
            add(time == total ? "progress " + total + "/" + total : "progress");
        }

        synchronized List<String> log() { return new ArrayList<>(log); }

        int count(String e) { return Collections.frequency(log(), e); }
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        QuavaDor.init(context);
        server = new CloudTtsServer();
        // The player's duration comes from the WAV the server sent (16 kHz 16-bit: 32 bytes a ms).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) ((new File((String) ReflectionHelpers.getField(source, "dataSource")).length() - 44) / 32), 0));
    }

    @After
    public void tearDown() throws Exception {
        engine.release();
        server.close();
    }

    private void init() {
        engine = AICloudTTSEngine.createInstance();
        engine.init(events);
        engine.setBaseUrl(server.url());
    }

    private void await(String e, int n) throws InterruptedException {
        // Idling the main looper lets queued player and callback work run between checks, for at
        // most about ten seconds.
        for (int i = 0; i < 1000 && events.count(e) < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(e + " in " + events.log(), events.count(e) >= n);
    }

    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void speakPlaysTheSynthesizedTextAndSavesIt() throws Exception {
        init();
        engine.setAudioPath(dir.getRoot().getPath());
        engine.setSpeed("2");
        engine.setVolume("20");
        engine.speak("你好世界");
        await("progress", 1);

        // 4 characters of 200 ms at speed 2, at 20% volume.
        File[] saved = dir.getRoot().listFiles();
        assertEquals(1, saved.length);
        byte[] wav = Files.readAllBytes(saved[0].toPath());
        // 16000 * 200 / 1000 / 2 = 1600 samples a character, 6400 for four, which is 12800 bytes
        // or 400 ms.
        assertEquals(44 + 400 * 32, wav.length);
        int peak = 0;
        for (int i = 44; i < wav.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((wav[i] & 0xff) | (wav[i + 1] << 8))));
        }
        // The tone's peak is the volume level, 32767 * 20 / 100 = 6553, give or take 2 for
        // rounding.
        assertEquals(32767 * 20 / 100, peak, 2);

        engine.pause();
        // A full second of clock time while paused must not finish the 400 ms clip.
        play(1000);
        assertFalse(events.log().contains("done"));
        engine.resume();
        // After resume, advancing by the clip's whole 400 ms lets playback complete.
        play(400);
        await("done", 1);
        // A timer tick already running when playback completes may still report 400/400 after it.
        List<String> log = events.log();
        assertEquals(List.of("init 0", "ready", "progress", "progress 400/400", "done"),
                log.subList(log.indexOf("init 0"), log.indexOf("done") + 1));
    }

    @Test
    public void emptyTextAndBusyEngineAreRefusedUntilStopped() throws Exception {
        init();
        engine.speak("");
        engine.speak("一");
        engine.speak("二");
        // Empty text gives 72203, "一" is accepted, and "二" while that request is still busy gives
        // 70912.
        assertEquals(List.of("init 0", "error 72203", "error 70912"), events.log());

        await("progress", 1);
        engine.stop();
        engine.speak("三");
        await("ready", 2);
        // After stop the engine takes "三" and reaches a second ready with no further 70912.
        assertEquals(1, events.count("error 70912"));
    }

    @Test
    public void aFailedSaveIsReportedAndFreesTheEngine() throws Exception {
        init();
        // A directory that does not exist makes saving fail, reported as 70911.
        engine.setAudioPath(new File(dir.getRoot(), "missing").getPath());
        engine.speak("一");
        await("error 70911", 1);
        engine.setAudioPath(dir.getRoot().getPath());
        engine.speak("二");
        await("ready", 1);
        // The failed save frees the engine, so the next speak is accepted without a busy error.
        assertEquals(List.of("init 0", "error 70911", "ready"), events.log().subList(0, 3));
    }

    @Test
    public void unreachableServerOrNoNetworkGive70911() throws Exception {
        // With the server closed before init, each request fails and reports 70911.
        server.close();
        init();
        engine.speak("一");
        await("error 70911", 1);
        engine.speak("二");
        await("error 70911", 2);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the next init report -1, and speak still fails with 70911.
        shadowOf(cm).setActiveNetworkInfo(null);
        init();
        engine.speak("一");
        // Counts are cumulative across both inits, so four 70911 errors in total.
        await("error 70911", 4);
        assertEquals(List.of("init 0", "error 70911", "error 70911", "init -1", "error 70911", "error 70911"),
                events.log());
    }
}

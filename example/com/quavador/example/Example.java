/*
 * Runs each public engine in turn on a synthetic two-second PCM clip under Robolectric: local
 * recognition, wakeup, grammar compile, local synthesis, then cloud recognition through
 * AsrProcessor. Each stage creates its engine, waits on CountDownLatches that its listener counts
 * down for init and for the final result or error, and destroys the engine before the next stage
 * begins. Every wait goes through await, so callbacks queued on the main looper run on this
 * thread. Results are only printed, and a stage fails only when a latch does not fire in time.
 */
package com.quavador.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.QuavaDor;
import com.quavador.asr.AsrProcessor;
import com.quavador.callback.AsrEventCallback;
import com.quavador.export.engines.AILocalASREngine;
import com.quavador.export.engines.AILocalGrammarEngine;
import com.quavador.export.engines.AILocalTTSEngine;
import com.quavador.export.engines.AILocalWakeupEngine;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.export.listeners.AILocalGrammarListener;
import com.quavador.export.listeners.AILocalWakeupListener;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.params.AsrParams;
import com.quavador.params.PauseParams;
import com.quavador.stubs.CloudAsrServer;
import com.quavador.tts.TtsBaseConfig;
import com.quavador.tts.TtsJsonConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host app's part, under Robolectric with the stand-ins in stubs/: makes its own audio and
 * text, drives the public engines and prints what comes back. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Robolectric's application context, passed to every engine init and to QuavaDor.init.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** 16 kHz 16-bit mono PCM: 500 ms silence, 1 s of a 440 Hz tone, 500 ms silence. */
    static byte[] audio() {
        // 2000 ms at 16 samples per ms and 2 bytes per sample is 32 bytes per ms, so 64000 bytes.
        // A new array is all zeros, which gives the silent parts.
        byte[] pcm = new byte[2000 * 32];
        // Sample indexes 8000 up to 23999 cover 500 ms to 1500 ms, the one second of tone.
        for (int i = 500 * 16; i < 1500 * 16; i++) {
            // Amplitude 8000 out of the 32767 a 16-bit sample can hold. At i = 8010 the phase is
            // 220.275 cycles and sin is about 0.988, so v = 7901.
            int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Little-endian: the low byte goes first, then the high byte. The byte casts keep the
            // low 8 bits, so negative values split as two's complement.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    /** Hands the audio over in 100 ms chunks, as a recorder would. */
    static void feed(byte[] pcm, java.util.function.Consumer<byte[]> sink) {
        // 3200 bytes is 100 ms at 32 bytes per ms, so 64000 bytes give exactly 20 chunks. For a
        // length that is not a multiple of 3200, copyOfRange would pad the last chunk with zeros.
        for (int off = 0; off < pcm.length; off += 3200) sink.accept(Arrays.copyOfRange(pcm, off, off + 3200));
    }

    /** Waits up to 20 s, running what the engines post to the main looper meanwhile. */
    static void await(String what, CountDownLatch latch) throws InterruptedException {
        // Each round runs the main looper's queued tasks before a 10 ms wait, so a latch counted
        // down by a posted callback is seen at the next check. The 2000 rounds bound the wait at
        // about 20 s plus idle time.
        for (int i = 0; i < 2000 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(10, TimeUnit.MILLISECONDS);
        }
        // A timeout ends the whole run with an AssertionError naming the step, such as "no
        // wakeup".
        if (latch.getCount() > 0) throw new AssertionError("no " + what);
    }

    static void print(String what, Object result) {
        System.out.println("[example] " + what + ": " + result);
    }

    /** The callbacks an app of the ASR and wakeup engines needs; the rest do nothing. */
    static class AsrListener implements AIASRListener, AILocalWakeupListener, AsrEventCallback {
        /**
         * init fires on onInit. done fires on the first error, last result or wakeup, so a stage
         * also ends on failure instead of timing out.
         */
        final CountDownLatch init = new CountDownLatch(1), done = new CountDownLatch(1);
        final String name;

        AsrListener(String name) { this.name = name; }

        @Override public void onInit(int status) { print(name + " init", status); init.countDown(); }
        @Override public void onError(AIError error) { print(name + " error", error.getErrId() + " " + error.getError()); done.countDown(); }
        @Override public void onResults(AIResult r) {
            // Only the message flagged last counts down done, and earlier partial results are
            // neither printed nor counted.
            if (r.isLast()) { print(name + " result", r.getResultObject()); done.countDown(); }
        }
        @Override public void onWakeup(String recordId, int value, String word, boolean last) {
            print(name + " word", word + " (value " + value + ")");
            done.countDown();
        }
        @Override public void onRmsChanged(float rmsdB) { }
        @Override public void onReadyForSpeech() { }
        @Override public void onBeginningOfSpeech() { print(name, "speech begins"); }
        @Override public void onEndOfSpeech() { print(name, "speech ends"); }
        @Override public void onRecorderReleased() { }
        @Override public void onBufferReceived(byte[] buffer) { }
    }

    @Test
    public void run() throws Exception {
        byte[] pcm = audio();

        // Local recognition of fed audio.
        AsrListener asr = new AsrListener("local asr");
        AILocalASREngine localAsr = AILocalASREngine.createInstance();
        localAsr.setNetBin("asr_net.bin");
        localAsr.setResBin("asr_res.bin");
        // Custom feed is set so that the engine's audio comes from the feedData calls below.
        localAsr.setUseCustomFeed(true);
        localAsr.init(context, asr, "key", "secret");
        // start must come after onInit, which this latch signals.
        await("local asr init", asr.init);
        localAsr.start();
        feed(pcm, localAsr::feedData);
        // Returns on the last result or on an error, and destroy follows in either case.
        await("local asr result", asr.done);
        localAsr.destroy();

        // Wakeup on the same audio.
        AsrListener wake = new AsrListener("wakeup");
        AILocalWakeupEngine wakeup = AILocalWakeupEngine.createInstance();
        wakeup.setNetBin("wakeup_net.bin");
        wakeup.setResBin("wakeup_res.bin");
        wakeup.setUseCustomFeed(true);
        wakeup.init(context, wake, "key", "secret");
        await("wakeup init", wake.init);
        wakeup.start();
        feed(pcm, wakeup::feedData);
        await("wakeup", wake.done);
        wakeup.stop();
        wakeup.destroy();

        // Grammar compile.
        CountDownLatch gramInit = new CountDownLatch(1), compiled = new CountDownLatch(1);
        // A one-element array lets the anonymous listener hand the compiled path back, since a
        // captured local must be effectively final.
        String[] output = new String[1];
        AILocalGrammarEngine grammar = AILocalGrammarEngine.createInstance();
        grammar.setResFileName("ebnfc.bin");
        grammar.init(context, new AILocalGrammarListener() {
            @Override public void onInit(int status) { print("grammar init", status); gramInit.countDown(); }
            @Override public void onError(AIError error) { print("grammar error", error.getErrId() + " " + error.getError()); }
            @Override public void onUpdateCompleted(String recordId, String path) { output[0] = path; compiled.countDown(); }
        }, "key", "secret");
        await("grammar init", gramInit);
        grammar.setEbnf("$device = 空调 | 电视;\n$cmd = (打开 | 关闭) $device;");
        // update compiles the EBNF set just before it. onUpdateCompleted then delivers the output
        // path.
        grammar.update();
        await("grammar", compiled);
        // output[0] is written before compiled is counted down, so it is set here. A grammar error
        // does not count down compiled, so that case ends in the 20 s timeout.
        print("grammar file " + output[0], "\n" + new String(Files.readAllBytes(Paths.get(output[0])), StandardCharsets.UTF_8).trim());
        grammar.destroy();

        // Local synthesis, played through the AudioTrack.
        AtomicInteger played = new AtomicInteger();
        // The listener is static on the shadow, so every chunk written to any AudioTrack adds its
        // length to played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        // Counted down on completion or on error. Unlike the other stages, speak is called without
        // waiting for onInit.
        CountDownLatch spoken = new CountDownLatch(1);
        AILocalTTSEngine tts = AILocalTTSEngine.createInstance();
        tts.setModelPath("tts.bin");
        tts.init(context, new AITTSListener() {
            @Override public void onInit(int status) { print("tts init", status); }
            @Override public void onError(String id, AIError error) { print("tts error", error.getErrId()); spoken.countDown(); }
            @Override public void onReady(String id) { print("tts ready", id); }
            @Override public void onProgress(int timeMs, int durationMs, boolean b) { }
            @Override public void onCompletion(String id) { print("tts done", id); spoken.countDown(); }
        }, "key", "secret");
        tts.speak("你好，世界。", "hello");
        await("tts", spoken);
        // Bytes become milliseconds at 32 bytes per ms, the 16 kHz mono 16-bit rate. For example,
        // 48000 bytes print as 1500 ms.
        print("tts played", played.get() + " bytes of PCM (" + played.get() / 32 + " ms)");
        tts.destory();

        // AsrProcessor's cloud recognition against the stand-in server.
        try (CloudAsrServer server = new CloudAsrServer()) {
            print("quavador init", QuavaDor.init(context));
            AsrListener cloud = new AsrListener("cloud asr");
            TtsBaseConfig config = new TtsBaseConfig();
            config.setEnabled(true); // custom feed
            AsrProcessor processor = new AsrProcessor();
            processor.initProcessor(cloud, config, new TtsJsonConfig());
            // As in the other stages, start waits for onInit through the cloud listener.
            await("cloud asr init", cloud.init);
            AsrParams params = new AsrParams();
            // The params point the recognition at the local server's URL.
            params.setServerUrl(server.url());
            processor.start(params, new PauseParams());
            feed(pcm, processor::feed);
            await("cloud asr result", cloud.done);
            // Released inside the try, so the server closes only after the processor is done with
            // it.
            processor.release();
        }
    }
}

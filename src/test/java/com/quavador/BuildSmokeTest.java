/*
 * Starts one engine from each side of the library in a single Robolectric run and expects both to
 * report init status 0. The native-engine AILocalASREngine reports on its own thread, so its
 * status is handed over through a one-slot queue and awaited with a timed poll. The cloud
 * AsrProcessor reports through the main looper, so the test idles that looper until the status
 * changes. Each engine is torn down after its check.
 */
package com.quavador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quavador.asr.AsrProcessor;
import com.quavador.callback.AsrEventCallback;
import com.quavador.export.engines.AILocalASREngine;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.tts.TtsBaseConfig;
import com.quavador.tts.TtsJsonConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The native-engine and cloud sides build as one library; an engine of each starts on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {

    @Test
    public void anEngineOfEachPartInitsOnTheNativeStandIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // The native-engine SDK.
        BlockingQueue<Integer> localInit = new ArrayBlockingQueue<>(1);
        AILocalASREngine local = AILocalASREngine.createInstance();
        local.setNetBin("asr_net.bin");
        local.setResBin("asr_res.bin");
        // Only onInit matters here; the other callbacks stay empty because no audio is fed.
        local.init(context, new AIASRListener() {
            @Override public void onInit(int status) { localInit.add(status); }
            @Override public void onError(AIError error) { }
            @Override public void onResults(AIResult results) { }
            @Override public void onRmsChanged(float rmsdB) { }
            @Override public void onReadyForSpeech() { }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onEndOfSpeech() { }
            @Override public void onRecorderReleased() { }
            @Override public void onBufferReceived(byte[] buffer) { }
        }, "key", "secret");
        // poll returns null if no status comes within 20 s, which fails the comparison with 0
        // instead of hanging the run.
        assertEquals(Integer.valueOf(0), localInit.poll(20, TimeUnit.SECONDS));
        local.destroy();

        // The cloud SDK, whose VAD runs on the native stand-in's dds_vad_*.
        QuavaDor.init(context);
        // Starts at 1, a value the check never expects, so the loop below can tell "no callback
        // yet" from 0; the one-element array lets the anonymous callback write it.
        int[] cloudInit = {1};
        AsrProcessor processor = new AsrProcessor();
        // Both configs are left at their defaults; AsrProcessorTest shows the base config's
        // enabled flag selecting custom feed.
        processor.initProcessor(new AsrEventCallback() {
            @Override public void onInit(int status) { cloudInit[0] = status; }
            @Override public void onError(AIError error) { }
            @Override public void onReadyForSpeech() { }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onRmsChanged(float rmsdb) { }
            @Override public void onBufferReceived(byte[] buffer) { }
            @Override public void onResults(AIResult results) { }
            @Override public void onEndOfSpeech() { }
        }, new TtsBaseConfig(), new TtsJsonConfig());
        // Up to 1000 rounds of idle plus a 10 ms sleep, about 10 s; each idle runs what was posted
        // to the main looper, which is where onInit arrives.
        for (int i = 0; i < 1000 && cloudInit[0] == 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0, cloudInit[0]);
        processor.release();
    }
}

package com.quavador.vad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.export.engines.AICloudASREngine;
import com.quavador.export.listeners.AIASRListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J1: a VAD resource missing from the assets fails engine creation with 70912. */
@RunWith(RobolectricTestRunner.class)
public class VadConfigTest {

    @Test
    public void missingVadResourceFailsInitWith70912() throws Exception {
        final CountDownLatch done = new CountDownLatch(2);
        final int[] got = {0, 0};
        AIASRListener listener = new AIASRListener() {
            @Override public void onInit(int status) { got[0] = status; done.countDown(); }
            @Override public void onError(AIError error) { got[1] = error.getErrId(); done.countDown(); }
            @Override public void onResults(AIResult results) { }
            @Override public void onRmsChanged(float rmsdB) { }
            @Override public void onReadyForSpeech() { }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onEndOfSpeech() { }
            @Override public void onRecorderReleased() { }
            @Override public void onBufferReceived(byte[] buffer) { }
        };
        AICloudASREngine engine = AICloudASREngine.createInstance();
        engine.setVadResource("no_such_vad.bin");
        engine.init(RuntimeEnvironment.getApplication(), listener, "key", "secret");
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(-1, got[0]);
        assertEquals(70912, got[1]);
    }
}

/*
 * Drives the local recognition engine through fed audio: a clip is made in memory, fed in
 * fixed-size chunks after start, and the test blocks on a latch until the last result arrives. It
 * then checks the order of the voice-activity callbacks and the fields of that result. The
 * listener records callbacks under its own lock, so the test reads its state inside a block
 * synchronized on the listener. That way writes made on the engine's callback thread are visible
 * to the test. Init must be confirmed through its latch before start is called.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.export.listeners.AIASRListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AILocalASREngine on the native stand-in, fed audio made here. */
@RunWith(RobolectricTestRunner.class)
public class LocalAsrFromAudioTest {

    /** 16 kHz 16-bit mono: low noise, a 440 Hz tone, low noise. */
    static byte[] pcm(int silenceMs, int voiceMs, int silence2Ms) {
        // At 16 kHz there are 16 samples per millisecond, and each sample takes 2 bytes; pcm(500,
        // 1000, 500) gives 32000 samples, or 64000 bytes.
        int total = (silenceMs + voiceMs + silence2Ms) * 16;
        byte[] audio = new byte[total * 2];
        for (int i = 0; i < total; i++) {
            // The voiced range runs from silenceMs*16 up to but not including
            // (silenceMs+voiceMs)*16; for 500 and 1000 that is samples 8000 to 23999.
            boolean voiced = i >= silenceMs * 16 && i < (silenceMs + voiceMs) * 16;
            // The quiet parts alternate +200 and -200 on every sample, a low steady level rather
            // than digital zero.
            int v = voiced ? (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0)) : (i % 2 == 0 ? 200 : -200);
            // Little-endian: the low byte comes first, and the arithmetic shift keeps the sign in
            // the high byte for negative samples.
            audio[2 * i] = (byte) v;
            audio[2 * i + 1] = (byte) (v >> 8);
        }
        return audio;
    }

    static final class Listener implements AIASRListener {
        final List<String> events = new ArrayList<>();
        /**
         * The latches let the test thread block until init and until the first last result; later
         * last results would still overwrite result but not release anything new.
         */
        final CountDownLatch init = new CountDownLatch(1), last = new CountDownLatch(1);
        int rmsCount;
        AIResult result;

        @Override public synchronized void onInit(int status) { events.add("init " + status); init.countDown(); }
        @Override public synchronized void onError(AIError error) { events.add("error " + error.getErrId()); }
        /**
         * Partial results are dropped entirely; only a last result is kept and logged.
         */
        @Override public synchronized void onResults(AIResult r) {
            if (r.isLast()) { result = r; events.add("last"); last.countDown(); }
        }
        @Override public synchronized void onRmsChanged(float rmsdB) { rmsCount++; }
        @Override public void onReadyForSpeech() { }
        @Override public synchronized void onBeginningOfSpeech() { events.add("begin"); }
        @Override public synchronized void onEndOfSpeech() { events.add("end"); }
        @Override public void onRecorderReleased() { }
        @Override public void onBufferReceived(byte[] buffer) { }
    }

    @Test
    public void vadCallbacksAndTheLastResultComeFromTheFedAudio() throws Exception {
        Listener listener = new Listener();
        AILocalASREngine engine = AILocalASREngine.createInstance();
        engine.setNetBin("asr_net.bin");
        engine.setResBin("asr_res.bin");
        engine.setUseCustomFeed(true);
        engine.init(RuntimeEnvironment.getApplication(), listener, "key", "secret");
        assertTrue(listener.init.await(20, TimeUnit.SECONDS));

        engine.start();
        byte[] audio = pcm(500, 1000, 500);
        // 3200 bytes is 1600 samples, which is 100 ms. The copy assumes the clip length is a
        // multiple of this; here 64000 / 3200 gives 20 full chunks.
        for (int off = 0; off < audio.length; off += 3200) {
            byte[] chunk = new byte[3200];
            System.arraycopy(audio, off, chunk, 0, chunk.length);
            engine.feedData(chunk);
        }
        assertTrue(listener.last.await(20, TimeUnit.SECONDS));

        synchronized (listener) {
            assertEquals("[init 0, begin, end, last]", listener.events.toString());
            assertTrue(listener.rmsCount > 0);
            JSONObject result = new JSONObject(listener.result.getResultObject().toString()).getJSONObject("result");
            // One 1 s burst picks the 10th entry (mod 3) of the net bin's phrase list.
            assertEquals("今天天气怎么样", result.getString("rec"));
            assertEquals("weather", result.getJSONObject("sem").getString("domain"));
            double conf = result.getDouble("conf");
            assertTrue(String.valueOf(conf), conf > 0.9 && conf < 1);
            // The clip is 2000 ms long, and the reported wavetime must reach at least 1800 of it.
            assertTrue(result.getInt("wavetime") >= 1800);
        }
        assertFalse(engine.isBusy());
        engine.destroy();
    }
}

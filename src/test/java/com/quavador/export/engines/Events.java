package com.quavador.export.engines;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.CommonHandlerThread;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.export.listeners.AIAuthListener;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.export.listeners.AILocalGrammarListener;
import com.quavador.export.listeners.AILocalWakeupASRListener;
import com.quavador.export.listeners.AILocalWakeupDnnListener;
import com.quavador.export.listeners.AILocalWakeupListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test audio, and one listener for every engine that logs the callbacks in order. */
final class Events implements AIASRListener, AIDialogListener, AILocalWakeupListener, AILocalWakeupDnnListener,
        AILocalWakeupASRListener, AILocalGrammarListener, AIAuthListener {

    /**
     * 16 kHz 16-bit mono PCM from (ms, amplitude) pairs: amplitude 0 is low noise (46 dB, unvoiced),
     * otherwise a 440 Hz tone of that amplitude.
     */
    static byte[] pcm(int... spec) {
        int total = 0;
        for (int i = 0; i < spec.length; i += 2) total += spec[i] * 16;
        byte[] audio = new byte[total * 2];
        int n = 0;
        for (int i = 0; i < spec.length; i += 2) {
            for (int k = 0; k < spec[i] * 16; k++, n++) {
                int v = spec[i + 1] == 0 ? (n % 2 == 0 ? 200 : -200) : (int) (spec[i + 1] * Math.sin(2 * Math.PI * 440 * n / 16000.0));
                audio[2 * n] = (byte) v;
                audio[2 * n + 1] = (byte) (v >> 8);
            }
        }
        return audio;
    }

    /**
     * Waits until the engines' shared looper has handled what is queued, so that the next start
     * and its audio are not taken for the backlog of the session that just ended.
     */
    static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(CommonHandlerThread.getInstance().getLooper()).post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    final List<String> log = new ArrayList<>();
    final List<AIResult> results = new ArrayList<>();
    int rms, seen;

    synchronized void add(String event) {
        log.add(event);
        notifyAll();
    }

    /** Waits up to 20 s for the next event (after the last one awaited) that starts with prefix. */
    synchronized String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            for (; seen < log.size(); seen++) if (log.get(seen).startsWith(prefix)) return log.get(seen++);
            long left = end - System.currentTimeMillis();
            if (left <= 0) fail("no '" + prefix + "' in " + log);
            wait(left);
        }
    }

    synchronized String log() {
        return log.toString();
    }

    /** The "result" object of the last result. */
    synchronized JSONObject lastResult() throws Exception {
        return new JSONObject(results.get(results.size() - 1).getResultObject().toString()).getJSONObject("result");
    }

    @Override public void onInit(int status) { add("init " + status); }
    @Override public void onError(AIError error) { add("error " + error.getErrId()); }
    @Override public synchronized void onResults(AIResult r) { results.add(r); add(r.isLast() ? "last" : "partial"); }
    @Override public synchronized void onRmsChanged(float rmsdB) { rms++; }
    @Override public void onReadyForSpeech() { }
    @Override public void onBeginningOfSpeech() { add("begin"); }
    @Override public void onEndOfSpeech() { add("end"); }
    @Override public void onRecorderReleased() { }
    @Override public void onBufferReceived(byte[] buffer) { }
    @Override public void onWakeup(String recordId, int value, String word, boolean last) { add("wakeup " + word + " " + value + " " + last); }
    @Override public void onWakeup(String recordId, double confidence, String word) { add("wakeup " + word + " " + (confidence > 0.9)); }
    @Override public synchronized void onAsrResult(AIResult r) { results.add(r); add("asr"); }
    @Override public void onUpdateCompleted(String recordId, String path) { add("updated " + path); }
    @Override public void onAuthSuccess() { add("authed"); }
    @Override public void onAuthFailed(String info) { add("auth failed"); }
}

/*
 * Checks the two recorders that feed audio to the engines. SimulatedRecorder replays
 * LocalAsrParams data either in 100 ms chunks at speaking pace or in one piece, skipping a WAV
 * header. AudioRecorder reads the microphone, here served by ShadowAudioRecord, until stop or its
 * max speech time, and as an AudioSource it records for a registered callback and stops once that
 * callback is unregistered. Callbacks come from recorder threads, so Events synchronizes each
 * method and the tests wait on latches with 10 s limits.
 */
package com.quavador.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.local.LocalAsrParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Where the recognition and wakeup engines get their audio: setData through SimulatedRecorder, the microphone through AudioRecorder. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    /** 16 kHz, 16-bit mono: 3200 bytes per 100 ms. */
    private static final int CHUNK = 3200;

    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    /** Records the RecordCallback events of one recording. */
    static final class Events implements RecordCallback {
        final List<Integer> sizes = new ArrayList<>();
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        /**
         * Counts down on the first three data chunks, so a test can see the recorder running
         * before it stops it.
         */
        final CountDownLatch gotData = new CountDownLatch(3);
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Wall-clock times of onStart and onComplete, used to check pacing.
         */
        long startedAt, completedAt;
        boolean ended;
        AIError error;

        @Override public synchronized void onStart(long sessionId) { startedAt = System.currentTimeMillis(); }
        @Override public synchronized void onEnd(long sessionId) { ended = true; }
        @Override public synchronized void onComplete() { completedAt = System.currentTimeMillis(); done.countDown(); }
        @Override public synchronized void onError(AIError e) { error = e; }
        @Override public synchronized void onData(long sessionId, byte[] data, int size) {
            sizes.add(size);
            audio.write(data, 0, size);
            gotData.countDown();
        }

        /**
         * Waits up to 10 s for onComplete and returns this so the call can be chained.
         */
        Events awaitDone() throws InterruptedException {
            assertTrue("recording did not complete", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    private static byte[] pcm(int length) {
        byte[] audio = new byte[length];
        for (int i = 0; i < length; i++) {
            // A repeating pattern rather than constant bytes, so a shifted, dropped or reordered
            // chunk changes the output.
            audio[i] = (byte) (i * 7);
        }
        return audio;
    }

    private static Events feed(LocalAsrParams params) throws InterruptedException {
        Events events = new Events();
        // start(params) builds the recorder from the params; start(events) runs it with these
        // callbacks.
        SimulatedRecorder.start(params).start(events);
        return events.awaitDone();
    }

    @Test
    public void simulatedRecorderFeedsSetDataAtSpeakingSpeedOrAllAtOnce() throws Exception {
        // 8000 bytes: two full chunks and a half.
        byte[] audio = pcm(CHUNK * 2 + CHUNK / 2);   // 250 ms
        LocalAsrParams params = new LocalAsrParams();
        params.setUseMock(true);
        params.setData(audio);

        params.setIsSimulateSpeed(true);
        Events realTime = feed(params);
        // Paced: 3200, 3200, then the 1600-byte rest, and at least 180 ms between start and
        // complete, some slack below the 250 ms of audio.
        assertEquals(Arrays.asList(CHUNK, CHUNK, CHUNK / 2), realTime.sizes);
        assertArrayEquals(audio, realTime.audio.toByteArray());
        assertTrue("not paced: " + (realTime.completedAt - realTime.startedAt) + " ms",
                realTime.completedAt - realTime.startedAt >= 180);
        assertTrue(realTime.ended);

        params.setIsSimulateSpeed(false);
        // Unpaced: the whole 8000 bytes in one onData.
        Events allAtOnce = feed(params);
        assertEquals(Arrays.asList(audio.length), allAtOnce.sizes);
        assertArrayEquals(audio, allAtOnce.audio.toByteArray());

        // A WAV file is fed without its 44-byte header.
        byte[] wav = new byte[44 + audio.length];
        // Only the RIFF tag is set and the rest of the 44-byte header stays zero; the output must
        // equal just the audio after it.
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        System.arraycopy(audio, 0, wav, 44, audio.length);
        params.setData(wav);
        assertArrayEquals(audio, feed(params).audio.toByteArray());
    }

    private static void microphoneGives(final byte level) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(5);   // a blocking read, like a microphone's
                } catch (InterruptedException e) {
                    // An interrupted read reports -1.
                    return -1;
                }
                Arrays.fill(data, offset, offset + size, level);
                return size;
            }
        });
    }

    @Test
    public void audioRecorderReadsTheMicrophoneUntilStoppedOrMaxSpeechTime() throws Exception {
        microphoneGives((byte) 5);
        Events events = new Events();
        // With 100 the chunks are expected to be 3200 bytes, 100 ms each; with 0 as the last
        // limit, this recording is ended by stop.
        AudioRecorder recorder = AudioRecorder.getInstance(AISampleRate.SAMPLE_RATE_16K, 100, 0, events);
        recorder.start(events);
        assertTrue(events.gotData.await(10, TimeUnit.SECONDS));
        // isRecording is true once three chunks have arrived, and false after stop and onComplete.
        assertTrue(recorder.isRecording());
        recorder.stop();
        events.awaitDone();
        assertFalse(recorder.isRecording());
        assertTrue(events.ended);
        assertNull(events.error);
        // Locks Events while reading, as the recorder thread writes under the same lock.
        synchronized (events) {
            for (int size : events.sizes) {
                assertEquals(CHUNK, size);
            }
            byte[] got = events.audio.toByteArray();
            // Every byte comes from the source, so the first and last are both 5.
            assertEquals(5, got[0]);
            assertEquals(5, got[got.length - 1]);
        }

        // With a max speech time of 1 s the recording ends by itself after 1 s of audio.
        Events limited = new Events();
        // create rather than getInstance, with a max speech time of 1 s.
        AudioRecorder.create(AISampleRate.SAMPLE_RATE_16K, 100, 1, limited).start(limited);
        limited.awaitDone();
        // 1 s at 16 kHz and 2 bytes a sample is 32000 bytes, ten 3200-byte chunks.
        assertEquals(32000, limited.audio.size());
        assertEquals(10, limited.sizes.size());
    }

    @Test
    public void audioRecorderAsAudioSourceServesRegisteredCallbacks() throws Exception {
        microphoneGives((byte) 9);
        final CountDownLatch opened = new CountDownLatch(1);
        final CountDownLatch data = new CountDownLatch(2);
        AudioCallback asr = new AudioCallback() {
            @Override public void onData(byte[] audio, int length) {
                // Counts only full 100 ms chunks of the source's byte 9.
                if (length == CHUNK && audio[0] == 9) data.countDown();
            }
            @Override public void onError(AIError error) { }
            // onComplete counts down opened; the test waits for it before waiting on data.
            @Override public void onComplete() { opened.countDown(); }
        };
        AudioSource source = AudioRecorder.create(AISampleRate.SAMPLE_RATE_16K, 100, 60, asr);
        // Registering starts the recording that serves asr.
        source.register(asr);
        assertTrue(source.isRegistered(asr));
        assertTrue(opened.await(10, TimeUnit.SECONDS));
        assertTrue(data.await(10, TimeUnit.SECONDS));
        source.unregister(asr);
        assertFalse(source.isRegistered(asr));
        // After its only callback is unregistered, the recorder is no longer recording.
        assertFalse(((Recorder) source).isRecording());
    }
}

/*
 * Each recording is a session whose id comes from a static counter. startRecording hands out the
 * id and starts one reading thread. stop, release and unregister end the session by clearing
 * sessionId, which the thread checks before every read. Because a running session's id is returned
 * again, start and register share one recording instead of opening the microphone twice. The
 * reading thread owns the AudioRecord from creation to release and reports a failed open or a
 * failed read as error 70903.
 */
package com.quavador.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.EngineConfig;
import com.quavador.common.AILog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 麦克风录音机.
 * Reads 16-bit PCM from android.media.AudioRecord at the given sample rate on its own thread and
 * hands on intervalMs of audio at a time: to the RecordCallback given to start, and to every
 * AudioCallback registered through AudioSource (which is told onComplete once the microphone is
 * open). maxSeconds above 0 ends the recording after that much audio. With echo on (record mode 2)
 * it records two interleaved channels, microphone and reference, for the engine's echo.
 */
public final class AudioRecorder implements Recorder, AudioSource {
    private final static String TAG = "AudioRecorder";
    /**
     * 2 bytes per 16-bit sample (16 / 8).
     */
    private final static int sampleSizeBytes = Short.SIZE / Byte.SIZE;
    /**
     * Set at each start from EngineConfig.onlineMode, so a mode change applies only to the next
     * recording.
     */
    private volatile int channelCount = 1;
    /**
     * Shared by every AudioRecorder. Each start takes the next value, so ids begin at 1 and 0 can
     * mean stopped.
     */
    private static long lastSessionId = 0;

    private final AISampleRate sampleRate;
    private final int intervalMs;
    private final int maxSeconds;
    private RecordCallback callback;
    private final CopyOnWriteArrayList<AudioCallback> audioCallbacks = new CopyOnWriteArrayList<AudioCallback>();
    /**
     * Id of the running recording, 0 when stopped; a reading thread ends once it no longer matches.
     */
    private volatile long sessionId = 0;

    /**
     * getInstance and the AudioSource create make recorders through this one factory.
     */
    public static AudioRecorder create(AISampleRate sampleRate, int intervalMs, int maxSeconds, RecordCallback callback) {
        AudioRecorder recorder = new AudioRecorder(sampleRate, intervalMs, maxSeconds);
        recorder.callback = callback;
        return recorder;
    }

    /**
     * As an AudioSource: the callback receives audio once it is passed to register.
     */
    public static AudioRecorder create(AISampleRate sampleRate, int intervalMs, int maxSeconds, AudioCallback callback) {
        return create(sampleRate, intervalMs, maxSeconds, (RecordCallback) null);
    }

    public static AudioRecorder getInstance(AISampleRate sampleRate, int intervalMs, int maxSeconds, RecordCallback callback) {
        return create(sampleRate, intervalMs, maxSeconds, callback);
    }

    private AudioRecorder(AISampleRate sampleRate, int intervalMs, int maxSeconds) {
        this.sampleRate = sampleRate;
        this.intervalMs = intervalMs;
        this.maxSeconds = maxSeconds;
    }

    @Override
    public final long start(RecordCallback callback) {
        this.callback = callback;
        return startRecording();
    }

    private synchronized long startRecording() {
        // A running session is reused: a second start or register returns its id and starts no new
        // thread.
        if (sessionId != 0) {
            return sessionId;
        }
        // sessionId is set under the lock before the thread starts, so a stop right after start
        // already sees this session.
        final long sid = ++lastSessionId;
        sessionId = sid;
        channelCount = EngineConfig.onlineMode == 2 ? 2 : 1;
        new Thread("AudioRecorder-" + sid) {
            @Override
            public void run() {
                record(sid);
            }
        }.start();
        return sid;
    }

    private void record(long sid) {
        int rate = sampleRate.getValue();
        int channelConfig = channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // Example: 16000 Hz, 1 channel and 2 bytes give 32 bytes per ms. With intervalMs 100 a
        // chunk is 3200 bytes, and stereo doubles these to 64 and 6400.
        int bytesPerMs = rate * channelCount * sampleSizeBytes / 1000;
        int chunkSize = bytesPerMs * intervalMs;
        // maxSeconds 10 caps a mono session at 320000 bytes, and 0 or less means no cap. The long
        // cast keeps large caps from overflowing int.
        long maxBytes = maxSeconds > 0 ? (long) maxSeconds * 1000 * bytesPerMs : Long.MAX_VALUE;
        // The callback is read once, so a later start with another callback does not redirect this
        // thread's data.
        RecordCallback cb = callback;
        AudioRecord record = null;
        try {
            int minSize = AudioRecord.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, chunkSize * 2));
            record.startRecording();
        } catch (Exception e) {
            AILog.e(TAG, "AudioRecord start failed: " + e);
        }
        // The state check also catches a record that was constructed but never began recording.
        // The session ends before the error is reported, so isRecording is already false in
        // onError.
        if (record == null || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            if (record != null) {
                record.release();
            }
            endSession(sid);
            reportError(cb, new AIError(70903, "录音机启动失败"));
            return;
        }
        if (cb != null) {
            cb.onStart(sid);
        }
        // Callbacks registered after this loop still get data but miss onComplete.
        for (AudioCallback audioCallback : audioCallbacks) {
            audioCallback.onComplete();
        }

        // One buffer is reused for every read. Callbacks get the same array each time, valid up to
        // size, and it is overwritten by the next read.
        byte[] buffer = new byte[chunkSize];
        long total = 0;
        boolean failed = false;
        // Ends when stop clears or replaces sessionId, or when the cap is reached. A stop takes
        // effect once the current blocking read returns.
        while (sessionId == sid && total < maxBytes) {
            // The last read is cut to the bytes left under the cap. For example, with 1000 bytes
            // left it reads 1000 rather than 3200.
            int size = record.read(buffer, 0, (int) Math.min(chunkSize, maxBytes - total));
            if (size < 0) {
                failed = true;
                break;
            }
            total += size;
            if (size > 0) {
                if (cb != null) {
                    cb.onData(sid, buffer, size);
                }
                for (AudioCallback audioCallback : audioCallbacks) {
                    audioCallback.onData(buffer, size);
                }
            }
        }
        record.stop();
        record.release();
        endSession(sid);
        AILog.d(TAG, "recorded " + total + " bytes");
        if (failed) {
            reportError(cb, new AIError(70903, "录音异常停止"));
        }
        // A read failure still gets onEnd and onComplete after its error. A failed open returns
        // before reaching them.
        if (cb != null) {
            cb.onEnd(sid);
            cb.onComplete();
        }
    }

    private synchronized void endSession(long sid) {
        // Only the matching session is cleared, so a late end from an old thread cannot stop a
        // newer recording.
        if (sessionId == sid) {
            sessionId = 0;
        }
    }

    private void reportError(RecordCallback cb, AIError error) {
        if (cb != null) {
            cb.onError(error);
        }
        for (AudioCallback audioCallback : audioCallbacks) {
            audioCallback.onError(error);
        }
    }

    @Override
    public final void stop() {
        // Passes the current id, so whatever session is running ends, and its thread then stops
        // and releases the microphone.
        endSession(sessionId);
    }

    @Override
    public final void release() {
        // The AudioCallbacks are removed before stopping. The RecordCallback given to start is
        // kept.
        audioCallbacks.clear();
        stop();
    }

    @Override
    public final long register(AudioCallback audioCallback) {
        // addIfAbsent stops a callback from being registered twice and getting each chunk twice.
        audioCallbacks.addIfAbsent(audioCallback);
        return startRecording();
    }

    /**
     * Stops the recording when the last registered callback leaves.
     */
    @Override
    public final void unregister(AudioCallback audioCallback) {
        audioCallbacks.remove(audioCallback);
        if (audioCallbacks.isEmpty()) {
            stop();
        }
    }

    @Override
    public final boolean isRegistered(AudioCallback audioCallback) {
        return audioCallbacks.contains(audioCallback);
    }

    @Override
    public final AISampleRate getSampleRate() {
        return sampleRate;
    }

    @Override
    public final int getChannelCount() {
        // Reflects the latest start: 2 when onlineMode was 2, otherwise 1.
        return channelCount;
    }

    @Override
    public final int getChannels() {
        return channelCount;
    }

    @Override
    public final int getSampleSizeBytes() {
        return sampleSizeBytes;
    }

    @Override
    public final int getBitDepth() {
        return sampleSizeBytes * Byte.SIZE;
    }

    @Override
    public final boolean isRecording() {
        // True from startRecording until a stop or the thread's end, including while the
        // microphone is still opening.
        return sessionId != 0;
    }
}

/*
 * Callers queue segments through the SpeechListener passed to setListener, and the worker thread
 * started by init waits until that listener is set. It then takes segments one at a time and
 * streams each file's PCM after its header. Caller-side controls (stop, pause, resume) reach the
 * worker only through the volatile playId and paused fields and this object's monitor. A file that
 * fails to play reports error 72204 once, and the run's later files are skipped until a file-less
 * segment or a stop. init must come before any method that touches the track, since the track and
 * bytesPerMs are created there.
 */
package com.quavador.synth;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.quavador.AIError;
import com.quavador.audio.EngineConfig;
import com.quavador.common.AILog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays the WAV files queued in its SpeechListener through an AudioTrack, on its own thread. A
 * segment without a file ends a run: onCompletion then reports the milliseconds played.
 */
public final class LocalSpeechEngine implements SpeechEngine, Runnable {
    private static final String TAG = "LocalSpeechEngine";
    /**
     * play assumes the PCM samples start right after these 44 bytes, and uses the same count when
     * it estimates a file's length.
     */
    private static final int HEADER_SIZE = 44;

    /**
     * Written by setListener on a caller thread and read by the worker, hence volatile.
     */
    private volatile SpeechListener source;
    private EngineConfig config;
    private AudioTrack track;
    private Thread thread;
    private int bytesPerMs;
    private float left = 1f, right = 1f;
    private boolean muted;
    private volatile boolean paused;
    /** Raised by stop, so the file being played is dropped. */
    private volatile int playId;
    /**
     * Written only by the worker and read by getDuration from other threads.
     */
    private volatile long duration;

    @Override
    public void init(Context context, int channels, int sampleRate) {
        // 16-bit samples take 2 bytes, so 16000 Hz mono gives 16000 * 1 * 2 / 1000 = 32 bytes per
        // millisecond.
        bytesPerMs = sampleRate * channels * 2 / 1000;
        int channelMask = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int size = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // The track buffer holds at least 100 ms of audio, for example 3200 bytes at 16000 Hz
        // mono.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, bytesPerMs * 100), AudioTrack.MODE_STREAM);
        thread = new Thread(this, TAG);
        // As a daemon, the player thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void setListener(SpeechListener speechListener) {
        this.source = speechListener;
        // Wakes the worker, which waits in run until a listener is set.
        notifyAll();
    }

    @Override
    public void setConfig(EngineConfig engineConfig) {
        this.config = engineConfig;
    }

    /**
     * @param speed playback rate in Hz
     */
    @Override
    public void setSpeed(int speed) {
        // Passing the sample rate given to init plays at normal speed; twice that rate plays twice
        // as fast.
        track.setPlaybackRate(speed);
    }

    @Override
    public void setVolume(float left, float right) {
        this.left = left;
        this.right = right;
        // While muted, the new levels are only stored, so that setMuted(false) restores them.
        if (!muted) {
            track.setStereoVolume(left, right);
        }
    }

    /**
     * Plays the WAV file at path on its own.
     */
    @Override
    public void setVoice(String path) {
        // This does not raise playId, so a file the worker is already playing continues to its
        // end.
        source.clear();
        source.add(new TtsSegment(null, new File(path)));
        // The file-less segment closes the run, so onCompletion follows this file.
        source.add(new TtsSegment(null, null));
    }

    /**
     * Milliseconds played in the current run, or in the last one.
     */
    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void setMuted(boolean isMuted) {
        this.muted = isMuted;
        track.setStereoVolume(isMuted ? 0f : left, isMuted ? 0f : right);
    }

    @Override
    public synchronized void stop() {
        source.clear();
        playId++;
        paused = false;
        notifyAll();
        track.pause();
        track.flush();
    }

    @Override
    public void pause() {
        // Output halts at once through the track, and the worker blocks before writing its next
        // chunk.
        paused = true;
        track.pause();
    }

    @Override
    public synchronized void resume() {
        // Without an earlier pause this does nothing, so it never starts a track that stop or
        // release has halted.
        if (paused) {
            paused = false;
            track.play();
            notifyAll();
        }
    }

    @Override
    public void release() {
        // The interrupt ends take or wait in the worker, whose finally block then releases the
        // track; the track must not be used after this.
        stop();
        thread.interrupt();
    }

    @Override
    public void run() {
        boolean failed = false;
        boolean playing = false;
        // Snapshot of playId, compared after each take to spot a stop between segments.
        int runId = playId;
        try {
            synchronized (this) {
                while (source == null) {
                    wait();
                }
            }
            while (true) {
                TtsSegment segment = source.take();
                // A stop happened since the last segment, so the failure and playing flags of the
                // old run are dropped.
                if (runId != playId) {
                    // a stop ended the run
                    runId = playId;
                    failed = playing = false;
                }
                File file = segment.getFile();
                if (file == null) {
                    // Segments [a, b, null] reset duration at a, add b's milliseconds to it, and
                    // then report the total; a lone null segment, or a run that failed, reports
                    // nothing.
                    if (playing && !failed) {
                        config.onCompletion(duration);
                    }
                    failed = playing = false;
                    continue;
                }
                if (!playing) {
                    // Reset only at the run's first file, so duration adds up across every file of
                    // the run.
                    duration = 0;
                    playing = true;
                }
                // After a failure, later files are still taken from the queue but are not played.
                if (!failed && !play(file)) {
                    failed = true;
                    config.onError(new AIError(72204, "缓存音频文件无效: " + file));
                }
            }
        } catch (InterruptedException e) {
            AILog.debug(TAG, "player thread ends");
        } finally {
            track.release();
        }
    }

    /**
     * Returns false for a file that cannot be read or is not a WAV file.
     */
    private boolean play(File file) throws InterruptedException {
        // A stop raises playId, which ends the read loop below.
        int id = playId;
        // Whole milliseconds of audio, for example (32044 - 44) / 32 = 1000 for a 16 kHz mono
        // file.
        long total = (file.length() - HEADER_SIZE) / bytesPerMs;
        try (InputStream in = new FileInputStream(file)) {
            // Each read moves up to 100 ms of audio.
            byte[] buf = new byte[bytesPerMs * 100];
            // The file is rejected unless the first 44 bytes arrive in one read with RIFF at
            // offset 0 and WAVE at offset 8.
            if (in.read(buf, 0, HEADER_SIZE) != HEADER_SIZE
                    || !new String(buf, 0, 4, "US-ASCII").equals("RIFF")
                    || !new String(buf, 8, 4, "US-ASCII").equals("WAVE")) {
                return false;
            }
            // onPrepared is called once for every file, not once per run.
            config.onPrepared();
            track.play();
            int n;
            while (id == playId && (n = in.read(buf)) > 0) {
                synchronized (this) {
                    // Woken by resume, or by stop, which also clears paused.
                    while (paused && id == playId) {
                        wait();
                    }
                }
                if (id != playId) {
                    break;
                }
                track.write(buf, 0, n);
                // Integer division, so a 3200-byte chunk at 32 bytes/ms adds 100 and any remainder
                // of a chunk is lost.
                duration += n / bytesPerMs;
                config.onBufferProgress((int) duration, (int) total, true);
            }
        } catch (IOException e) {
            AILog.error(TAG, "read " + file + ": " + e);
            return false;
        }
        // Also true when a stop cut the file short, since only unreadable or non-WAV files count
        // as failures.
        return true;
    }
}

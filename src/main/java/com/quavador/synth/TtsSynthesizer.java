/*
 * The native callback thread and the worker meet through the chunks queue, which run fills and
 * synthesize drains. start, stop and release raise taskId, and work holding an older id sees that
 * it is outdated and ends. The paused flag is guarded by this object's monitor. start reads
 * everything it needs from the params on the caller's thread and queues synthesize on the worker,
 * which restarts the native engine for each text segment. Output is mono 16-bit PCM, and for wav a
 * zeroed 44-byte header is filled in with the real sizes at the end. Listener events other than
 * errors raised by start itself fire on the worker thread.
 */
package com.quavador.synth;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.JsonUtil;
import com.quavador.common.AIConstant;
import com.quavador.common.AILog;
import com.quavador.common.Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splits the text of its params, has the native engine synthesize each segment to PCM, writes the
 * audio to the params' save path and plays it through an AudioTrack. The engine is created and
 * every synthesis runs on one worker thread; a new start or a stop ends the running one.
 */
public final class TtsSynthesizer implements AIEngine.aiengine_callback {
    private static final String TAG = "TtsSynthesizer";
    /**
     * Compared by identity, so only this instance, which run adds for a zero-size binary message
     * or an error, ends a segment.
     */
    private static final byte[] END = new byte[0];

    private final TtsEventListener listener;
    private final AIEngineConfig config;
    /**
     * One thread runs engine creation, every synthesis and release cleanup in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });
    private final RefTextSplitter splitter = new RefTextSplitter();
    /** Audio chunks of the running segment; an empty one ends it. */
    private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    private AIEngine engine;
    /**
     * Replaced on the worker by openTrack and read by stop, pause, resume and setVolume from other
     * threads.
     */
    private volatile AudioTrack track;
    /**
     * Set by the native callback before it queues END, and read by the worker after END arrives.
     */
    private volatile AIError engineError;
    /** Raised by start, stop and release, so the running synthesis ends. */
    private final AtomicInteger taskId = new AtomicInteger();
    private volatile boolean paused;
    /**
     * Kept so that a newly opened track starts at the last set volume.
     */
    private float left = 1f, right = 1f;

    public TtsSynthesizer(TtsEventListener listener, AIEngineConfig config) {
        this.listener = listener;
        this.config = config;
        // Queued first, so no synthesis can run before the engine exists.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                newEngine();
            }
        });
    }

    private void newEngine() {
        Context context = config.getContext();
        // A failed preparation is only logged; the failure then shows up as a zero handle and
        // onInit(-1).
        if (config.getProvisionFile().prepare(context) == -1) {
            AILog.error(TAG, "provision file not found in assets");
        }
        String[] resources = config.getOptions();
        if (resources != null) {
            for (String resource : resources) {
                Util.copyResource(context, resource);
            }
        }
        Util.copyResource(context, config.getLibName());
        config.setLuaPath(Util.getResourceDir(context) + File.separator + config.getLibName());
        engine = new AIEngine();
        long handle = engine.init(config.toString(), context);
        // A non-zero handle reports 0, and a zero handle reports -1.
        listener.onInit(handle != 0 ? 0 : -1);
    }

    /**
     * Synthesizes and plays the params' text, ending any synthesis still running.
     */
    public void start(BaseParams params) {
        // Raising the id here makes a running synthesis stop at its next check, and makes older
        // queued tasks return at once.
        final int id = taskId.incrementAndGet();
        final String text = params.getRefText();
        final String serverType = params.getSessionId();
        final String savePath = params.getSavePath();
        final boolean wav = "wav".equals(params.getAudioType());
        final int rate = params.getSampleRate().getValue();
        final int speed = params.getPlaybackSpeed();
        final int streamType = params.getStreamType();
        final JSONObject request;
        try {
            // A private copy, so that each segment's refText edits leave the params alone; a parse
            // failure reaches the caller as IllegalStateException.
            request = new JSONObject(params.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Clears a pause left from the previous synthesis and wakes its waiting worker, so that it
        // sees the new id and exits.
        synchronized (this) {
            paused = false;
            notifyAll();
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                synthesize(id, text, serverType, request, savePath, wav, rate, speed, streamType);
            }
        });
    }

    private void synthesize(int id, String text, String serverType, JSONObject request, String savePath,
                            boolean wav, int rate, int speed, int streamType) {
        // A later start or stop was called while this task waited in the queue.
        if (id != taskId.get()) {
            return;
        }
        // Either newEngine has not produced an engine or native init returned a zero handle.
        if (engine == null || engine.getHandle() == 0) {
            listener.onError(new AIError(70902, "无法启动引擎!"));
            return;
        }
        Queue<TextSegment> segments = splitter.splitText(text, serverType);
        // openTrack keeps the existing track when its rate and stream type match, and always
        // pauses and flushes it.
        AudioTrack track = openTrack(rate, streamType);
        track.setPlaybackRate(speed);
        // Mono 16-bit, so 16000 Hz gives 32 bytes per millisecond.
        int bytesPerMs = rate * 2 / 1000;
        RandomAccessFile out = null;
        if (savePath != null) {
            new File(savePath).getParentFile().mkdirs();
            out = open(savePath);
            if (wav) {
                // Zeroed placeholder, overwritten once the total byte count is known.
                out = write(out, new byte[44], 0);
            }
        }
        long bytes = 0;
        boolean ready = false;
        boolean failed = false;
        try {
            int count = segments.size();
            // Counting from 1 lets i == count mark the last segment for onProgress.
            for (int i = 1; i <= count && !failed && id == taskId.get(); i++) {
                JsonUtil.put(request.optJSONObject("request"), "refText", segments.poll().getText());
                // Drops chunks and errors left by the previous segment or by a cancelled
                // synthesis.
                chunks.clear();
                engineError = null;
                // A null record id means the engine did not start this segment.
                if (engine.start(request.toString(), this) == null) {
                    listener.onError(new AIError(70902, "无法启动引擎!"));
                    failed = true;
                    break;
                }
                byte[] chunk;
                // The 100 ms poll timeout lets a stop be noticed even while the engine sends
                // nothing.
                while (id == taskId.get() && (chunk = chunks.poll(100, TimeUnit.MILLISECONDS)) != END) {
                    if (chunk == null) {
                        continue;
                    }
                    // onReady and track.play happen on the first chunk of the whole synthesis, not
                    // of each segment.
                    if (!ready) {
                        ready = true;
                        listener.onReady();
                        track.play();
                    }
                    synchronized (this) {
                        // Woken by resume, or by start and stop, which also clear paused.
                        while (paused && id == taskId.get()) {
                            wait();
                        }
                    }
                    if (id != taskId.get()) {
                        break;
                    }
                    track.write(chunk, 0, chunk.length);
                    // write returns null after a failed write, so later writes do nothing while
                    // playback goes on.
                    out = write(out, chunk, -1);
                    bytes += chunk.length;
                }
                if (engineError != null) {
                    listener.onError(engineError);
                    failed = true;
                } else if (id == taskId.get()) {
                    // Played and synthesized times are both the bytes so far divided by
                    // bytesPerMs, for example 64000 / 32 = 2000 ms.
                    listener.onProgress((int) (bytes / bytesPerMs), (int) (bytes / bytesPerMs), i == count);
                }
            }
            if (!failed && id == taskId.get()) {
                if (wav) {
                    // Written at offset 0, over the placeholder.
                    out = write(out, wavHeader(bytes, rate), 0);
                }
                close(out);
                // Let the track play what it holds before reporting the end.
                long frames = bytes / 2;
                // Polls every 10 ms, capped at about the audio's length plus one second: 32000
                // frames at 16000 Hz allow 100 + 2 * 100 = 300 polls.
                for (int i = 0; track.getPlaybackHeadPosition() < frames && i < 100 + frames / rate * 100; i++) {
                    Thread.sleep(10);
                }
                track.stop();
                listener.onCompletion();
                return;
            }
        } catch (InterruptedException e) {
            // An interrupt falls through to the cleanup below.
            AILog.debug(TAG, "synthesis interrupted");
        }
        // Ended early: the partial audio is dropped.
        engine.cancel();
        close(out);
        if (savePath != null) {
            new File(savePath).delete();
        }
    }

    private static RandomAccessFile open(String path) {
        try {
            RandomAccessFile out = new RandomAccessFile(path, "rw");
            // Truncates any older, longer file at this path.
            out.setLength(0);
            return out;
        } catch (IOException e) {
            AILog.error(TAG, "cannot save to " + path + ": " + e);
            // A null file turns saving off without stopping playback.
            return null;
        }
    }

    /**
     * Writes data at pos, or at the end for -1. A failed write stops the saving, not the playing.
     */
    private static RandomAccessFile write(RandomAccessFile out, byte[] data, long pos) {
        if (out == null) {
            return null;
        }
        try {
            // A position of -1 appends to the end of the file.
            out.seek(pos == -1 ? out.length() : pos);
            out.write(data);
            return out;
        } catch (IOException e) {
            AILog.error(TAG, "save failed: " + e);
            close(out);
            return null;
        }
    }

    private static void close(RandomAccessFile out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                AILog.error(TAG, "save failed: " + e);
            }
        }
    }

    private AudioTrack openTrack(int rate, int streamType) {
        // An AudioTrack's sample rate and stream type are fixed when it is built, so a change
        // needs a new track.
        if (track != null && (track.getSampleRate() != rate || track.getStreamType() != streamType)) {
            track.release();
            track = null;
        }
        if (track == null) {
            int size = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(streamType, rate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, rate / 5), AudioTrack.MODE_STREAM);
            track.setStereoVolume(left, right);
        }
        // Discards audio left over from an earlier synthesis.
        track.pause();
        track.flush();
        return track;
    }

    private static byte[] wavHeader(long dataSize, int rate) {
        byte[] h = new byte[44];
        putAscii(h, 0, "RIFF");
        // The RIFF size counts everything after its own field: 36 header bytes plus the data, so
        // 64000 data bytes give 64036.
        putInt(h, 4, (int) (dataSize + 36));
        putAscii(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        h[20] = 1; // PCM
        h[22] = 1; // mono
        putInt(h, 24, rate);
        // Byte rate: two bytes per sample, one channel.
        putInt(h, 28, rate * 2);
        // Block align of 2 bytes per frame, and 16 bits per sample below.
        h[32] = 2;
        h[34] = 16;
        putAscii(h, 36, "data");
        putInt(h, 40, (int) dataSize);
        return h;
    }

    private static void putAscii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            // Each char is cast to one byte, which holds for ASCII text only.
            b[off + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            // Little-endian: 64036 is 0x0000FA24 and is stored as 24 FA 00 00.
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    /**
     * Native engine callback: binary messages are audio, an empty one ends the segment; an error
     * message ends it too.
     */
    @Override
    public int run(byte[] id, int type, byte[] data, int size) {
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
            byte[] chunk = new byte[size];
            // Copies only the first size bytes of the message.
            System.arraycopy(data, 0, chunk, 0, size);
            chunks.add(size == 0 ? END : chunk);
        } else if (JsonUtil.isError(new String(data, 0, size))) {
            // Stored before END is queued, so the worker finds it when the segment ends.
            engineError = new AIError(new String(data, 0, size), new String(id).trim());
            chunks.add(END);
        }
        return 0;
    }

    public void stop() {
        // The worker sees the new id, cancels the engine and deletes the partial file.
        taskId.incrementAndGet();
        synchronized (this) {
            paused = false;
            notifyAll();
        }
        // Local copy, because the worker may replace the volatile track at any time.
        AudioTrack t = track;
        if (t != null) {
            t.pause();
            t.flush();
        }
    }

    /**
     * The track halts at once, and the worker blocks before its next chunk.
     */
    public synchronized void pause() {
        paused = true;
        AudioTrack t = track;
        if (t != null) {
            t.pause();
        }
    }

    public synchronized void resume() {
        // Without an earlier pause this does nothing.
        if (paused) {
            paused = false;
            AudioTrack t = track;
            if (t != null) {
                t.play();
            }
            notifyAll();
        }
    }

    public void setVolume(float left, float right) {
        this.left = left;
        this.right = right;
        AudioTrack t = track;
        if (t != null) {
            // Also stored above, so a track opened later gets the same levels.
            t.setStereoVolume(left, right);
        }
    }

    /**
     * Ends any synthesis, then frees the engine and the track; the synthesizer is not used after.
     */
    public void release() {
        // Stopping first lets the running synthesis end before the cleanup queued behind it.
        stop();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (engine != null) {
                    engine.delete();
                }
                if (track != null) {
                    track.release();
                }
            }
        });
        // Further tasks are rejected, so start fails after release.
        worker.shutdown();
    }
}

/*
 * Plays back audio bytes taken from a SpeechConfig as if they came from a live recorder. start
 * bumps a session id shared by all instances, stores the callback and launches a background thread
 * that hands the bytes to onData, either in one call or in chunks paced to playback speed. A run
 * ends with onEnd then onComplete, or with onError if an exception escapes the loop. stop only
 * clears the recording flag, which the thread checks before each delivery.
 */
package com.quavador.audio;

import android.media.AudioFormat;
import android.os.Process;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.common.AILog;
import com.quavador.local.AudioParams;
import com.quavador.speech.SpeechConfig;

/**
 * 模拟Recorder.
 * 返回给定的本地录音数据流(支持wav/pcm数据)。
 */
public class SimulatedRecorder implements Recorder {
    private final static String TAG = SimulatedRecorder.class.getCanonicalName();

    private final static int sampleSizeBytes = Short.SIZE / Byte.SIZE;   // 量化精度（字节）
    private final static int channelCount = AudioParams.CHANNEL_CONFIG==AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;  // 声道数
    /**
     * Static, so ids keep increasing across every SimulatedRecorder in the process.
     */
    private static long sessionId = 0;  // session ID

    private AISampleRate sampleRate; // 采样率
    private byte[] audioData;  // 音频数据
    private RecordCallback callback;
    private boolean realTime = true;  // 是否实时
    /**
     * Milliseconds of audio per real-time chunk; the constructor replaces this default with the
     * value from the config.
     */
    private int chunkMs = 100;
    /**
     * Volatile because stop() writes it on the caller's thread while the feed thread reads it.
     */
    private volatile boolean recording = false;  // 是否正在录音

    /**
     * 创建模拟Recorder.
     * @param sc 交互引擎初始化类 {@link SpeechConfig}
     * @return 模拟Recorder 对象
     */
    public static Recorder start(SpeechConfig sc) {
        return new SimulatedRecorder(sc);
    }

    private SimulatedRecorder(SpeechConfig sc) {
        // When realTime is false, the feed thread sends everything after the header in a single
        // onData call.
        realTime = sc.isVadEnabled();  // 是否实时
        audioData = sc.getAudioData();
        sampleRate = sc.getSampleRate();
        chunkMs = sc.getAudioChannel();
    }

    /**
     * 启动发送模拟录音数据的线程。
     */
    private synchronized void startFeedThread() {
        try {
            if (callback != null) {
                // onStart runs on the calling thread, before the feed thread exists.
                callback.onStart(sessionId);
            }
            Thread t = new Thread(){
                @Override
                public final void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    assert(audioData != null) : "data is null";

                    // Example: if getValue() returns 16000 with one channel and 2-byte samples,
                    // bytesPerMs is 16000*1*2/1000 = 32, and with chunkMs 100 the chunkSize is
                    // 3200.
                    int bytesPerMs = sampleRate.getValue()*channelCount*sampleSizeBytes/1000;  // 某个采样率对应的每ms的数据量
                    int chunkSize = bytesPerMs*chunkMs; // 分次发送支持的chunk大小
                    byte[] chunk;
                    if (realTime) {  // 如果是实时则模拟返回 chunk大小的数据量
                        chunk = new byte[chunkSize];
                    } else {  // 非实时返回整个数据
                        chunk = new byte[audioData.length];
                    }

                    int offset = 0, end = 0; // 发送的数据offset和end标识
                    int totalFeedSize = 0;  // 总共发送的数据量

                    // 如果是wav文件，去掉44个字节的wave头文件信息
                    if (null != audioData && audioData.length >= 4
                            && audioData[0] == 82 && audioData[1] == 73
                            && audioData[2] == 70 && audioData[3] == 70) {
                        // Setting end along with offset makes the first chunk start right after
                        // the header.
                        offset = 44;
                        end = 44;
                    }

                    long startTime = System.currentTimeMillis();
                    long recordingDuration = 0;
                    long recordingEnd = 0;
                    try {
                        while(true) {
                            // If exactly one chunk remains, end jumps to the length, giving a full
                            // chunk. The next pass then copies 0 bytes, skips onData and exits.
                            if (end + chunkSize < audioData.length && realTime) {
                                end += chunkSize;
                            } else {
                                end = audioData.length;
                            }

                            int dataSize = end - offset;
                            // The same chunk array is refilled on every pass, so a callback that
                            // keeps the data must copy it before returning.
                            System.arraycopy(audioData, offset, chunk, 0, dataSize);
                            offset = end;
                            totalFeedSize += dataSize;

                            // recording为false的情况下，break
                            if (!recording) {
                                // Reached after stop(). The bytes just copied are dropped, and
                                // control still goes on to onEnd and onComplete.
                                AILog.info(TAG, recording + " break in recording:" + Thread.currentThread());
                                break;
                            }

                            if (callback != null && dataSize > 0) {
                                callback.onData(sessionId, chunk, dataSize);
                            }

                            long currentTime = System.currentTimeMillis();
                            // 返回数据后的处理
                            if (dataSize != chunkSize
                                || !realTime) {
                                // A short last chunk or the single non-real-time delivery ends the
                                // loop.
                                recordingEnd = System.currentTimeMillis();
                                break;
                            } else {
                                // Sleep until wall-clock time catches up with the audio already
                                // sent, so data arrives at playback speed.
                                // totalFeedSize/bytesPerMs is the milliseconds of audio fed so
                                // far.
                                if (totalFeedSize/bytesPerMs-(currentTime - startTime) > 0) {
                                    // Example: after three 3200-byte chunks at 32 bytes/ms, 300 ms
                                    // of audio has been fed. If 120 ms have passed, the thread
                                    // sleeps 180 ms.
                                    Thread.sleep(totalFeedSize/bytesPerMs-(currentTime - startTime));
                                }
                            }
                        }
                        recordingDuration = recordingEnd - startTime;

                        AILog.debug(TAG, "total cost time:" + recordingDuration + ", totalFeedSize = " + totalFeedSize + " , dataSize = " + audioData.length);

                        if (callback != null) {
                            callback.onEnd(sessionId);
                        }

                        // Cleared before onComplete, so isRecording() already returns false inside
                        // that callback.
                        recording = false;
                        if (callback != null) {
                            callback.onComplete();
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            // On failure only onError is called; onEnd and onComplete are skipped.
                            callback.onError(new AIError(70903, "模拟录音异常停止"));
                        }
                        e.printStackTrace();
                    }
                }
            };

            // Set before the thread starts, so its first recording check passes.
            recording = true;
            t.start();

        } catch (Exception e) {
            // 启动异常时忽略
        }
    }


    @Override
    public final AISampleRate getSampleRate() {
        return sampleRate;
    }


    @Override
    public final int getChannelCount() {
        return channelCount;
    }


    @Override
    public final int getSampleSizeBytes() {
        return sampleSizeBytes;
    }


    @Override
    public final boolean isRecording() {
        return recording;
    }


    @Override
    public final long start(RecordCallback callback) {
        sessionId ++;
        this.callback = callback;
        startFeedThread();
        return sessionId;
    }


    @Override
    public final void stop() {
        // Takes effect only at the feed thread's next check.
        recording = false;
    }


    @Override
    public final void release() {
    }
}

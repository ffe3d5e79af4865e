/*
 * Writes recorded PCM to a WAV file. createWavFileWriter lays down a 44-byte header from the
 * recorder's rate, channel count and sample size, with placeholder sizes. writeWavData appends raw
 * sample bytes and counts them. closeWav seeks back to patch both size fields and closes. Writes
 * and close share the file and byte count under the instance lock, and once closeWav has run,
 * further writes are ignored.
 */
package com.quavador.common;

import com.quavador.audio.Recorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes recorded PCM to a WAV file in the recorder's format. The header's sizes are filled in
 * by closeWav.
 */
public final class WavFileWriter {

    private static final String TAG = "WavFileWriter";
    private static final int HEADER_SIZE = 44;

    private RandomAccessFile file;
    private int dataSize;

    private WavFileWriter(RandomAccessFile file) {
        this.file = file;
    }

    /**
     * Creates (or truncates) the file and writes the header; null if it cannot be opened.
     */
    public static WavFileWriter createWavFileWriter(File path, Recorder recorder) {
        try {
            File dir = path.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            RandomAccessFile raf = new RandomAccessFile(path, "rw");
            raf.setLength(0);
            int rate = recorder.getSampleRate().getValue();
            int channels = recorder.getChannelCount();
            int bytes = recorder.getSampleSizeBytes();
            // RandomAccessFile writes big-endian, so each number is byte-reversed into WAV's
            // little-endian order.
            raf.writeBytes("RIFF");
            raf.writeInt(Integer.reverseBytes(36));
            raf.writeBytes("WAVEfmt ");
            raf.writeInt(Integer.reverseBytes(16));
            raf.writeShort(Short.reverseBytes((short) 1));
            raf.writeShort(Short.reverseBytes((short) channels));
            raf.writeInt(Integer.reverseBytes(rate));
            // Byte rate and block align: for example, 16000 Hz, 1 channel and 2 bytes give 32000
            // bytes per second, 2 bytes per frame and 16 bits per sample.
            raf.writeInt(Integer.reverseBytes(rate * channels * bytes));
            raf.writeShort(Short.reverseBytes((short) (channels * bytes)));
            raf.writeShort(Short.reverseBytes((short) (bytes * 8)));
            raf.writeBytes("data");
            raf.writeInt(0);
            return new WavFileWriter(raf);
        } catch (IOException e) {
            AILog.e(TAG, "cannot create " + path + ": " + e);
            return null;
        }
    }

    public final synchronized void writeWavData(byte[] data) {
        if (file == null || data == null) {
            return;
        }
        try {
            file.write(data);
            dataSize += data.length;
        } catch (IOException e) {
            AILog.e(TAG, "write failed: " + e);
        }
    }

    public final synchronized void closeWav() {
        if (file == null) {
            return;
        }
        try {
            // Offset 4 holds the RIFF size (36 plus the data bytes) and offset 40 the data size,
            // so 3200 bytes of audio give 3236 and 3200.
            file.seek(4);
            file.writeInt(Integer.reverseBytes(HEADER_SIZE - 8 + dataSize));
            file.seek(40);
            file.writeInt(Integer.reverseBytes(dataSize));
            file.close();
        } catch (IOException e) {
            AILog.e(TAG, "close failed: " + e);
        }
        // The file is cleared even after a failure, so later writes and closes return at once.
        file = null;
    }
}

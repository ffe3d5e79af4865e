/*
 * Plays synthesized speech through an Android MediaPlayer. cacheStream writes the response bytes
 * to a file and sets it as the data source, then play prepares and starts it. While playing, a 50
 * ms timer task reports progress to the AITTSListener. On completion the player reports final
 * progress and completion, resets engine state through AICloudTTSEngine.updateState(0), and
 * releases the player. setListener must run first, because it creates or resets the player the
 * other methods use.
 */
package com.quavador.tts2;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.common.AITimer;
import com.quavador.common.Util;
import com.quavador.export.engines.AICloudTTSEngine;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.tts.TtsParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

public final class TtsPlayer {
    private MediaPlayer player;
    private AITTSListener listener;
    private File cacheFile;
    private String state;
    private ProgressTask progressTimer;

    public TtsPlayer() {
        this.state = "stop";
        this.progressTimer = null;
    }

    public final void setListener(AITTSListener listener) {
        this.listener = listener;
        // After completion or release the field is null and a new player is made; an existing one
        // is reset back to the idle state where setDataSource is allowed.
        if (this.player == null) {
            this.player = new MediaPlayer();
        } else {
            this.player.reset();
        }
    }

    public final void cacheStream(InputStream inputStream, TtsParams ttsParams) throws IOException {
        // Without both extra text and a savePath, a temp file is used. Otherwise the name is the
        // Util.SHA1 of text, speaker, speed and volume, so identical settings overwrite the same
        // .mp3. savePath is joined without a separator, so it must end with one.
        if (TextUtils.isEmpty(ttsParams.getExtra()) || TextUtils.isEmpty(ttsParams.getSavePath())) {
            this.cacheFile = File.createTempFile("mediaplayertmp", "temp");
        } else {
            this.cacheFile = new File(ttsParams.getSavePath()
                            + Util.SHA1(ttsParams.getExtra()
                            + ttsParams.getSpeaker() + ttsParams.getSpeed() + ttsParams.getVolume())
                            + ".mp3");
        }

        String cacheFilePath = this.cacheFile.getAbsolutePath();
        FileOutputStream fos = new FileOutputStream(this.cacheFile);
        BufferedOutputStream out = new BufferedOutputStream(fos);
        // 读取缓冲区
        byte[] data = new byte[64];
        int len;

        // read returns -1 at end of stream; data is copied 64 bytes at a time. A failed read
        // still closes the file.
        try {
            while ((len = inputStream.read(data)) >= 0) {
                out.write(data, 0, len);
            }
        } finally {
            // The buffered stream is flushed before the file stream closes, so no buffered bytes
            // are lost.
            out.flush();
            fos.flush();
            fos.close();
            out.close();
        }
        // Set only after the streams are closed, so the player reads the complete file.
        player.setDataSource(cacheFilePath);

    }

    public final void play() throws IOException {
        // Does nothing while already playing; the prepared listener is attached before prepare so
        // onReady, the progress timer and the play state follow preparation.
        if (!player.isPlaying()) {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(new CompletionListener());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public final void onPrepared(MediaPlayer player) {
                    listener.onReady(getAudioSessionId());
                    startProgressTimer();
                    state = "play";
                }
            });
            player.prepare();
            player.start();
        }
    }

    /**
     * Unlike completion, this deletes the cache file even when it was written under savePath.
     */
    public final void stop() {
        if (this.player != null) {
            this.player.stop();
            cancelProgressTimer();
            AICloudTTSEngine.updateState(0);
            this.state = "stop";
        }

        if (this.cacheFile != null) {
            this.cacheFile.delete();
        }

    }

    public final void pause() {
        if (this.player != null && this.player.isPlaying()) {
            this.player.pause();
            cancelProgressTimer();
            this.state = "pause";
        }
    }

    public final void resume() {
        // Only a player paused through pause is restarted, because state must read pause.
        if (this.player != null && !this.player.isPlaying() && this.state.equals("pause")) {
            this.player.start();
            startProgressTimer();
            this.state = "play";
        }

    }

    /**
     * Uses the same lock as the progress task, so a tick never sees the player released midway;
     * the listener is cleared too, so setListener must be called again before reuse.
     */
    public final synchronized void release() {
        if (this.player != null) {
            this.player.release();
            AICloudTTSEngine.updateState(0);
            this.state = "stop";
            this.player = null;
        }

        this.listener = null;
        System.gc();
    }

    /**
     * 开始更新播放进度计时器
     */
    private void startProgressTimer() {
        // Cancelling first keeps at most one progress task per player; the new one runs at once
        // and then every 50 ms.
        cancelProgressTimer();
        progressTimer = new ProgressTask();
        try {
            AITimer.getInstance().schedule(progressTimer, 0L, 50L);
        } catch (IllegalStateException e) {
            listener.onError(getAudioSessionId(), new AIError(e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * 取消进度计时器
     */
    private void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    final class ProgressTask extends TimerTask {

        @Override
        public final void run() {
            // Completion and release null the player under the same lock, so it stays set for
            // the whole tick once checked.
            synchronized (TtsPlayer.this) {
                try {
                    if (player != null && player.isPlaying()) {
                        int position = player.getCurrentPosition();
                        int duration = player.getDuration();
                        // The third flag is always true, so position 1200 of 3000 arrives as
                        // onProgress(1200, 3000, true).
                        listener.onProgress(position, duration, true);
                    }
                } catch (IllegalStateException e) {
                    listener.onError(getAudioSessionId(), new AIError(e.getMessage()));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 播放结束的时候回调
     */
    final class CompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public final void onCompletion(MediaPlayer mp) {
            // Reports position equal to duration, so progress reaches its end even if the last
            // timer tick came earlier.
            listener.onProgress(mp.getDuration(), mp.getDuration(), true);
            listener.onCompletion(getAudioSessionId());
            AICloudTTSEngine.updateState(0);
            cancelProgressTimer();
            // Same lock as the progress task, so its null check and its later use of player see
            // the same object.
            synchronized (TtsPlayer.this) {
                player.release();
                player = null;
            }
            // A temp file is not kept once played; a file under savePath is.
            if (cacheFile.getName().startsWith("mediaplayertmp")) {
                cacheFile.delete();
            }
        }
    }

    /**
     * Returns the audio session id as text; once the player is null it reports an error and
     * returns -1.
     */
    public final String getAudioSessionId() {
        if (player != null) {
            return String.valueOf(player.getAudioSessionId());
        }
        listener.onError("-1", new AIError("MediaPlayer is null!"));
        return "-1";
    }
}

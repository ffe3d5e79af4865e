/*
 * Base for speech processors: it holds a volatile lifecycle state, an audio source that the
 * subclass assigns, two one-shot timeout tasks and a main-looper Handler that turns posted
 * messages into AsrEventCallback calls. A subclass calls init first, because that creates the
 * Handler; after that any thread may call sendMessage, and the matching listener method runs on
 * the main thread unless callbackState is STATE_CANCELED. Recording starts by registering an
 * AudioCallback through startRecorder. startNoSpeechTimer and startMaxSpeechTimer schedule tasks
 * that call the abstract onNoSpeech and onMaxSpeech hooks when their limits expire.
 */
package com.quavador;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.quavador.audio.AudioCallback;
import com.quavador.audio.AudioSource;
import com.quavador.callback.AsrEventCallback;
import com.quavador.common.AITimer;
import com.quavador.common.AppLogger;
import com.quavador.params.SpeechParams;

import java.util.TimerTask;

/**
 * 内部处理器 抽象类：
 *
 * <p>
 * 负责：</br> 状态流转；</br> 录音机统一管理；</br> 超时计时；</br> 在主线程分发回调；</br>
 * </p>
 * <p>
 * 回调状态为取消时不再回调；</br>
 * </p>
 *
 */
public abstract class BaseProcessor {

    protected Context context;

    /**
     * Static, so every processor shares it, and the most recent init call decides the tag in all
     * log lines.
     */
    public static String tag = "BaseProcessor";

    AsrEventCallback listener;
    protected AudioSource recorder;

    public enum ProcessorState {
        STATE_IDLE, // 空闲状态
        STATE_NEWED, // 实例被建立
        STATE_RUNNING, // 对象正在运行
        STATE_WAITING, // 等待中
        STATE_ERROR, // 出现异常
        STATE_CANCELED;// 暂停服务
    }

    /**
     * Volatile so a write on one thread is visible to readers on others; transferState logs each
     * change and accepts any transition without checking the current state.
     */
    public volatile ProcessorState state = ProcessorState.STATE_IDLE;

    /**
     * Only the Handler reads this: while it is STATE_CANCELED every queued message is dropped, so
     * setting it silences callbacks without touching state.
     */
    protected ProcessorState callbackState = ProcessorState.STATE_IDLE;

    public static enum MessageType {
        MSG_INIT(1),
        MSG_BEGINNING_OF_SPEECH(2),
        MSG_END_OF_SPEECH(3),
        MSG_BUFFER_RECEIVED(4),
        MSG_RECORED_RELEASED(5),
        MSG_ERROR(6),
        MSG_READY_FOR_SPEECH(7),
        MSG_RESULTS(8),
        MSG_RMS_CHANGED(9),
        MSG_RECORED_STOPPED(10),
        MSG_WAKEUP_STOPPED(11),
        MSG_NOT_ONE_SHOT(12);

        private int code;

        MessageType(int code) {
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }

        /**
         * Scans all constants for the code carried in Message.what, so codes must stay unique; an
         * unknown code gives null.
         */
        public static MessageType fromCode(int arg) {
            for (MessageType e : MessageType.values()) {
                if (arg == e.getCode()) {
                    return e;
                }
            }
            return null;
        }
    }

    private Handler handler;

    /**
     * Initialize the Processor
     *
     * @param listener Main Callback
     * @param context Context
     * @param tag Tag
     */
    public final void init(final AsrEventCallback listener, Context context, String tag) {
        BaseProcessor.tag = tag;
        this.listener = listener;
        this.context = context;
        // Bound to the main looper, so each listener call below runs on the UI thread whatever
        // thread posted the message; sendMessage posts through this handler and needs init to have
        // run.
        handler = new Handler(context.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                MessageType type = MessageType.fromCode(msg.what);
                // The check runs at delivery time, so messages queued before cancellation but
                // handled after it are discarded too.
                if (callbackState == ProcessorState.STATE_CANCELED) {
                    AppLogger.debug(BaseProcessor.tag, "mCallbackState is STATE_CANCELED , throw meesage");
                    return;
                }
                // Payload types differ per message: MSG_INIT carries an Integer,
                // MSG_BUFFER_RECEIVED a byte array, MSG_ERROR an AIError, MSG_RESULTS an AIResult
                // and MSG_RMS_CHANGED a Float; a sender passing another type makes these casts
                // throw on the main thread.
                switch (type) {
                    case MSG_INIT:
                        if (BaseProcessor.this.listener != null) {
                            Integer res = (Integer) msg.obj;
                            BaseProcessor.this.listener.onInit(res);
                        }

                        break;
                    case MSG_BEGINNING_OF_SPEECH:
                        if (BaseProcessor.this.listener != null) {
                            BaseProcessor.this.listener.onBeginningOfSpeech();
                        }
                        break;
                    case MSG_BUFFER_RECEIVED:
                        byte[] buffer = (byte[]) msg.obj;
                        if (BaseProcessor.this.listener != null) {
                            BaseProcessor.this.listener.onBufferReceived(buffer);
                        }
                        break;
                    case MSG_END_OF_SPEECH:
                        if (BaseProcessor.this.listener != null) {
                            BaseProcessor.this.listener.onEndOfSpeech();
                        }
                        break;
                    case MSG_RECORED_STOPPED:
                        if (BaseProcessor.this.listener != null) {

                        }
                        break;
                    case MSG_RECORED_RELEASED:
                        break;
                    case MSG_ERROR:
                        if (BaseProcessor.this.listener != null) {
                            BaseProcessor.this.listener.onError((AIError) msg.obj);
                        }
                        break;
                    case MSG_READY_FOR_SPEECH:
                        if (BaseProcessor.this.listener != null) {
                            BaseProcessor.this.listener.onReadyForSpeech();
                        }
                        break;
                    case MSG_RESULTS:
                        if (BaseProcessor.this.listener != null) {
                            BaseProcessor.this.listener.onResults((AIResult) msg.obj);
                        }
                        break;
                    case MSG_RMS_CHANGED:
                        if (BaseProcessor.this.listener != null) {
                            float volume = (Float) msg.obj;
                            BaseProcessor.this.listener.onRmsChanged(volume);
                        }
                        break;
                    default:
                        break;
                }
            }

        };
    }

    /**
     * Send message
     *
     * @param type Type
     * @param obj Parameters
     */
    public final void sendMessage(MessageType type, Object obj) {
        // Message.obtain reuses a pooled Message and sendToTarget enqueues it, so this returns at
        // once and the listener runs later on the main thread.
        Message.obtain(handler, type.getCode(), obj).sendToTarget();
    }

    /**
     * remove all callbacks
     */
    protected final void removeCallbacks() {
        if (handler != null) {
            // A null token removes every pending message and runnable on this handler, including
            // undelivered results and errors.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Invalid State
     *
     * @param msg Message
     */
    public final void reportInvalidState(String msg) {
        // Only logs the current state name with the message; the state is left unchanged.
        AppLogger.warn(tag, "Invalid State：" + state.name() + " when MSG: " + msg);
    }

    /**
     * State transfer
     *
     * @param toState State
     */
    public final void transferState(ProcessorState toState) {
        AppLogger.debug(tag, "transfer:" + state + " to:" + toState);
        state = toState;
    }

    /**
     * Start recorder
     *
     * @param callback audio callback.
     */
    protected final void startRecorder(AudioCallback callback) {
        AppLogger.info(tag, "startRecorder");
        // With no recorder assigned, starting and stopping the recorder are both silent no-ops.
        if (recorder != null) {
            recorder.register(callback);
        }
    }

    protected final void stopRecorder() {
        if (recorder != null) {
            recorder.release();
        }
    }

    /**
     * UnRegister recorder, stop it when it is not recording
     *
     * @param callback audio callback.
     */
    public final void unregisterRecorder(AudioCallback callback) {
        AppLogger.info(tag, "unRegisterRecorderIfIsRecording");
        // The max-speech timer is cancelled even when the callback was never registered, while the
        // no-speech timer is cancelled only after an actual unregister.
        cancelMaxSpeechTimer();
        if (recorder != null && recorder.isRegistered(callback)) {
            AppLogger.debug(tag, "detect recording , stop recorder!");
            recorder.unregister(callback);
            cancelNoSpeechTimer();
        }
    }

    /**
     * Holds the outer processor and calls onNoSpeech from whatever thread AITimer runs tasks on,
     * not through the Handler.
     */
    final class NoSpeechTimeoutTask extends TimerTask {

        private BaseProcessor processor;

        NoSpeechTimeoutTask() {
            processor = BaseProcessor.this;
        }

        @Override
        public final void run() {
            processor.onNoSpeech();
        }
    }

    public abstract void onNoSpeech();

    private NoSpeechTimeoutTask noSpeechTask = null;

    protected final void startNoSpeechTimer(SpeechParams params) {
        // Cancelling the old task first keeps at most one no-speech timeout pending; a new task is
        // built each time because a TimerTask can be scheduled only once.
        if (noSpeechTask != null) {
            noSpeechTask.cancel();
        }
        noSpeechTask = new NoSpeechTimeoutTask();
        try {
            // A wait timeout of zero or less leaves the new task unscheduled, so no no-speech
            // timeout fires; a positive value goes to schedule unchanged, e.g. 5000 stays 5000.
            if (params.getWaitTimeout() > 0) {
                AppLogger.debug(tag,
                        "start no Speech timeout task time is set to:" + params.getWaitTimeout());
                AITimer.getInstance().schedule(noSpeechTask, params.getWaitTimeout());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public final void cancelNoSpeechTimer() {
        if (noSpeechTask != null) {
            noSpeechTask.cancel();
            // Clearing the field lets the next start skip the cancel step.
            noSpeechTask = null;
        }
    }

    final class MaxSpeechTimeoutTask extends TimerTask {
        private BaseProcessor processor;

        MaxSpeechTimeoutTask() {
            processor = BaseProcessor.this;
        }

        @Override
        public final void run() {
            processor.onMaxSpeech();
            AppLogger.warn(tag, "max speech timeout");
        }
    }

    public abstract void onMaxSpeech();

    private MaxSpeechTimeoutTask maxSpeechTask = null;

    protected final void startMaxSpeechTimer(SpeechParams params) {
        if (maxSpeechTask != null)
            maxSpeechTask.cancel();
        //录音超时以秒为单位，如果设置的值小于等于0，则不做最大录音时长限制
        if (params.getRecordTimeout() > 0) {
            // A task is created only when a limit is set, so with a timeout of zero or less the
            // previous task stays cancelled and no maximum applies.
            maxSpeechTask = new MaxSpeechTimeoutTask();
            try {
                // The record timeout is in seconds and is converted to a delay here, e.g. 60
                // becomes 60000.
                AITimer.getInstance().schedule(maxSpeechTask, (params.getRecordTimeout() * 1000));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public final void cancelMaxSpeechTimer() {
        if (maxSpeechTask != null) {
            maxSpeechTask.cancel();
        }
    }

}

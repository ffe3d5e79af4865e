/*
 * Runs one speech session at a time against the native AIEngine and turns requests, recorder
 * callbacks and native results into listener callbacks. Public calls and every callback post
 * EngineMessage codes to engineHandler, whose looper handles them one at a time and moves the
 * shared EngineState. Native output comes in through run(), which looks up the core type stored
 * for the record id in recordIdTypes and hands JSON to a VAD, wakeup, DNN wakeup or local ASR
 * parser, or posts a result message directly. Listener callbacks are posted as CallbackType codes
 * to callbackHandler on the main looper. init must be called first; it queues MSG_NEW, which
 * creates the engine before any later request is handled.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.DnnWakeupParser;
import com.quavador.JsonUtil;
import com.quavador.LocalAsrParser;
import com.quavador.WakeupParser;
import com.quavador.audio.AudioRecorder;
import com.quavador.audio.RecordCallback;
import com.quavador.audio.Recorder;
import com.quavador.audio.SimulatedRecorder;
import com.quavador.common.AIConstant;
import com.quavador.common.AILog;
import com.quavador.common.AITimer;
import com.quavador.common.CommonHandlerThread;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Util;
import com.quavador.vad.VadEventParser;
import com.quavador.vad.VadListener;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.TimerTask;

/**
 * 语音识别引擎，与aiengine对应，提供与识别引擎交互的接口, 辅助录音
 *
 * 本类对外暴露的方法均为异步调用， 通过sendEngineMessage方法发送的消息，均会同步执行
 */
public class SpeechEngine2 
	implements AIEngine.aiengine_callback, RecordCallback, VadListener, LocalAsrParser.NotifyCallback, WakeupParser.NotifyCallback {

	static final String TAG = SpeechEngine2.class.getSimpleName();
    
    /**
     * Receives every callback on the callbackHandler thread; setListener swaps it, and the change
     * affects callbacks dispatched after the swap.
     */
    SpeechListener listener;
    /**
     * The current session's configuration: the clone passed to start, assigned when MSG_START is
     * handled in STATE_NEWED, then read by run, startEngine, createRecorder and most handler
     * cases.
     */
    SpeechConfig params;
    
    AIEngine engine;
    AIEngineConfig config;
    Context context;
    Recorder recorder;
    /**
     * The id returned by recorder.start. Recorder events carry the id of the session that produced
     * them, and the handler drops any event whose id differs from this field.
     */
    long sessionId;
    
    /**
     * MSG_START copies for no-audio requests that arrive while state is STOPPED.
     * flushPendingMessages puts them back at the front of the handler queue after a result or an
     * error.
     */
    Queue<Message> pendingMessages = new LinkedList<Message>();
    /**
     * Maps each record id returned by engine.start to the core type of its request, so run() can
     * choose a parser. startEngine holds this map's lock across engine.start and put, so a
     * callback from another thread that arrives before the put waits until the id is registered.
     * Cancel and error clear it, and run() then drops late callbacks for those ids.
     */
    Map<String, String> recordIdTypes = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Read and written only inside engineHandler's handleMessage, so transitions happen one at a
     * time on the engine looper.
     */
    EngineState state = EngineState.STATE_IDLE;
    
    private VadEventParser vadParser;
    private JsonUtil errorChecker;
    private WakeupParser wakeupParser;
    private DnnWakeupParser dnnParser;
    private LocalAsrParser localAsrParser;
    
    /**
     * A dedicated thread in debug mode, otherwise the shared CommonHandlerThread looper.
     * sendEngineMessage drops messages while this is null, which is the case before init and after
     * a debug-mode release.
     */
    Looper looper;
    Handler engineHandler;
    private Handler callbackHandler;
    /**
     * The pending no-speech timeout task, or null before the first one is scheduled.
     */
    NoSpeechTimeoutTask noSpeechTimer = null;

    /**
     * Native engine callback, which may run off the engine thread. It only parses and posts
     * messages and never touches state. It returns 0 once a JSON or binary message has been
     * dispatched, and -1 when the message was consumed as VAD, reported as an error, or the record
     * id is unknown.
     */
    @Override
    public int run(byte[] recordid, int type, byte[] msg, int msgLen) {
        // trim also strips NUL and other control characters (code points up to space) around the
        // id bytes.
        String rid = new String(recordid).trim();
        byte[] buf = new byte[msgLen];
        // Only the first msgLen bytes of msg are meaningful; buf holds exactly those bytes for the
        // parsers and AIResult.
        System.arraycopy(msg, 0, buf, 0, buf.length);
        String queryType;
        synchronized (recordIdTypes) {
            queryType = recordIdTypes.get(rid);
            // No entry means the id never came from startEngine, or the map was cleared by cancel
            // or error. Such output is dropped, but a JSON error is still reported.
            if (TextUtils.isEmpty(queryType)) {
                AILog.w(TAG, "recordid not found in recordId-queryType map, unknown type!");
                if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                    String json = Util.newUTF8String(buf);
                    if (JsonUtil.isError(json)) {
                        sendEngineMessage(EngineMessage.MSG_ERROR, new AIError(Util.newUTF8String(buf), rid));
                        return -1;
                    }
                    return -1;
                }
                return -1;
            }
        }

        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            String json = Util.newUTF8String(buf);

            // 判断是否是vad
            if (params.isAttachAudio()
                    && vadParser.handleMessage(json)) {
                return -1;
            }

            // 不是vad，判断是否是错误消息
            if (JsonUtil.isError(json)) {
                sendEngineMessage(EngineMessage.MSG_ERROR, new AIError(Util.newUTF8String(buf), rid));
                return -1;
            }

            AILog.d(TAG, "callback:" + new String(buf).trim());
            // 不是vad，分发result
            if (TextUtils.equals(queryType, "LocalWakeupParams")) {
                wakeupParser.parse(json);
            } else if (TextUtils.equals(queryType, "LocalWakeupLocalASRParams")) {
                localAsrParser.parse(json);
            } else if (TextUtils.equals(queryType, "LocalWakeupDnnParams")) {
                dnnParser.parse(json);
            } else {
                AIResult result = AIResult.bundleResults(type, rid, buf);
                // The result is marked last when its eof field equals 1. The handler returns to
                // STATE_NEWED on a last result.
                int eof = new JSONResultParser(result.getResultObject().toString()).getEof();
            	result.setLast(eof == 1);
                sendEngineMessage(EngineMessage.MSG_AIENGINE_RESULT, result);
            }
        } else if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
            AIResult result = AIResult.bundleResults(type, rid, buf);
            // For binary output, a zero-length chunk marks the end of the stream.
            result.setLast(msgLen == 0);
            sendEngineMessage(EngineMessage.MSG_AIENGINE_RESULT, result);
        }
        return 0;
    }

    /**
     * 初始化语音识别引擎 
     */
    public final void init(SpeechListener listener, final AIEngineConfig config) {
        // Each public request method below checks engineHandler, so it returns early with an error
        // log until init has assigned the handler.
        this.listener = listener;
        this.config = config;

        context = config.getContext();
        if (context == null) {
            AILog.e("QuavaDor Error", "context equaling null is not allowed !!!!");
        }
        
        // The parsers receive this object as their callback, so their events come back as engine
        // messages.
        vadParser = new VadEventParser(this);
        errorChecker = new JsonUtil();
        wakeupParser = new WakeupParser(this);
        dnnParser = new DnnWakeupParser(this);
        localAsrParser = new LocalAsrParser(this);
        
        // In debug mode each instance gets its own HandlerThread, which MSG_RELEASE quits. The
        // shared looper is never quit here.
        if (config.isDebug()) {
            HandlerThread hdt = new HandlerThread(this.config.getUserData() + " msg handle th");
            hdt.start();
            looper = hdt.getLooper();
        } else {
            looper = CommonHandlerThread.getInstance().getLooper();
        }
        
        // Every state transition happens in this handler. Rules: IDLE accepts only NEW; NEWED
        // accepts START; RUNNING ends in STOPPED or NEWED; a last result, cancel or error returns
        // to NEWED; RELEASE returns to IDLE. Messages that arrive in a state that cannot take them
        // are logged and ignored.
        engineHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                EngineMessage engineMsg = EngineMessage.fromCode(msg.what);

                // Audio data and volume events are frequent, so they are left out of the
                // transition log.
                if (engineMsg != EngineMessage.MSG_RECORDER_RECEIVE_DATA && engineMsg != EngineMessage.MSG_VOLUME_CHANGED) {
                    AILog.d(TAG, ">>>>>>Event: " + engineMsg.name());
                    AILog.d(TAG, "[Current]:" + state.name());
                }
                /*
                 * 相同状态的消息可以分组处理
                 */
                switch (engineMsg) {
                    // Only the first MSG_NEW creates the engine. On failure (status -1) state
                    // stays IDLE, but onInit still receives the status.
                    case MSG_NEW:
                        if (state == EngineState.STATE_IDLE) {
                            engine = new AIEngine();
                            int status = createEngine(config, engine);
                            if (status == 0) {
                                state = EngineState.STATE_NEWED;
                            }
                            sendCallbackMessage(CallbackType.MSG_INIT, status);
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;
                    case MSG_START:
                        SpeechConfig sParams = (SpeechConfig)msg.obj;
                        if (state == EngineState.STATE_NEWED) {
                            params = sParams;
                            // Without audio the request is sent and then closed at once. The
                            // session waits in STOPPED for results, and a last result returns it
                            // to NEWED.
                            if (!params.isAttachAudio()) {
                                startEngine(params, engine);
                                if (engine != null) engine.stop();
                                state = EngineState.STATE_STOPPED;
                                break;
                            }
                            state = EngineState.STATE_RUNNING;
                            // When isRecording is true no recorder is used: the engine starts now
                            // and audio must come through feed(). Otherwise startEngine is
                            // deferred until the recorder reports MSG_RECORDER_START.
                            if (params.isRecording()) {
                                startEngine(params, engine);
                            } else {
                                if (recorder == null) {
                                    recorder = createRecorder();
                                }
                                startRecorder();
                            }
                        } else if (state == EngineState.STATE_STOPPED
                                && !sParams.isAttachAudio()) {
                            // 当且仅当isAttachAudio=false时，stopped状态下允许多路请求
                            Message m = Message.obtain();
                            m.what = msg.what;
                            m.obj = msg.obj;
                            pendingMessages.add(m);
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;
                    case MSG_CANCEL:
                        // Cancel drops the record ids so that later native output is ignored in
                        // run(). It also removes queued recorder, VAD and result messages before
                        // going back to NEWED.
                        if (state == EngineState.STATE_RUNNING
                                || state == EngineState.STATE_STOPPED
                                || state == EngineState.STATE_NEWED) {
                            if (engine != null) engine.cancel();
                            recordIdTypes.clear();
                            stopRecorderIfRecording();
                            clearPendingMessages();
                            state = EngineState.STATE_NEWED;
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;
                    case MSG_ERROR:
                        // In IDLE the error is only forwarded; for example, an error posted by
                        // createEngine during MSG_NEW arrives while state is still IDLE. In NEWED
                        // the error is logged and not forwarded.
                        if (state != EngineState.STATE_IDLE) {
                            if (state == EngineState.STATE_RUNNING
                                    || state == EngineState.STATE_STOPPED) {
                                if (engine != null) engine.cancel();
                                recordIdTypes.clear();
                                stopRecorderIfRecording();
                                // The recorder is dropped after an error, so the next start builds
                                // a new one through createRecorder.
                                recorder = null;
                                // clearPendingMessages removes stale category -1 messages first;
                                // flushPendingMessages then re-posts queued starts ahead of
                                // everything else, so the next request runs from NEWED.
                                clearPendingMessages();
                                state = EngineState.STATE_NEWED;
                                flushPendingMessages();
                            } else {
                                logInvalidState(engineMsg);
                                break;
                            }
                        }
                        sendCallbackMessage(CallbackType.MSG_ERROR, msg.obj);
                        break;
                    case MSG_STOP:
                        // In caller-fed mode (isRecording) stop ends the engine input at once. In
                        // recorder mode state stays RUNNING, and the engine is stopped when the
                        // recorder's onEnd arrives as MSG_RECORDER_STOPPED.
                        if (state == EngineState.STATE_RUNNING) {
                            stopRecorderIfRecording();
                            if (params.isRecording()) {
                                state = EngineState.STATE_STOPPED;
                                if (engine != null) engine.stop();
                            }
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;
                    case MSG_RELEASE:
                        // Release runs in any non-idle state: it stops an active recorder,
                        // releases it, cancels the timeout and deletes the native engine.
                        if (state != EngineState.STATE_IDLE) {
                            if (EngineState.STATE_RUNNING == state) {
                                stopRecorderIfRecording();
                            }
                            if (null != recorder) {
                                recorder.release();
                            }
                            if (noSpeechTimer != null) {
                                noSpeechTimer.cancel();
                            }
                            if (engine != null) engine.delete();
                            state = EngineState.STATE_IDLE;
                            if (config.isDebug()) {
                                // getLooper() is the Handler's own looper here. Setting looper to
                                // null makes sendEngineMessage drop all later posts from this
                                // instance.
                                getLooper().quit();
                                looper = null;
                            }
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;
                    case MSG_SET_NETWORK:
                        if (state != EngineState.STATE_IDLE) {
                            String net = (String) msg.obj;
                            // The option string is passed as bytes in the platform default
                            // charset, and only when the engine exists.
                            if (engine != null && !TextUtils.isEmpty(net)) {
                                engine.setOption(net.getBytes());
                            }
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;
                    case MSG_RECORDER_START: // 录音器开始录音
                        long sid = (Long) msg.obj;
                        // Recorder events carry the session id returned by recorder.start.
                        // Events from an earlier session are ignored.
                        if (sessionId != sid) {
                            AILog.w(TAG, "AudioRecord callback event: MSG_RECORD_START invalid because session is expired.");
                            break;
                        }
                        // The engine starts only once recording has actually begun, and the
                        // no-speech timer starts at the same point.
                        if (state == EngineState.STATE_RUNNING
                                || state == EngineState.STATE_STOPPED) {
                            startEngine(params, engine); // 启动引擎引擎
                            if (params.isNoSpeechTimeoutEnable()) {
                                startNoSpeechTimer();
                            }
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;

                    case MSG_RECORDER_RECEIVE_DATA:
                        Object[] msgs = (Object[]) msg.obj;
                        long dataSessionId = (Long) msgs[0];
                        byte[] data = (byte[]) msgs[1];
                        // feed() tags its data with session 0, so fed data is accepted only while
                        // sessionId still holds its initial 0.
                        if (SpeechEngine2.this.sessionId != dataSessionId) {
                            AILog.w(TAG, "AudioRecord callback event: MSG_RECORD_RECEIVE_DATA invalid because session is expired.");
                            break;
                        }
                        if (state == EngineState.STATE_RUNNING) {
                            // Each accepted chunk goes to the engine and is also handed to the
                            // listener through onBufferReceived.
                            feedEngine(engine, data);
                            sendCallbackMessage(CallbackType.MSG_BUFFER_RECEIVED, data);
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;

                    case MSG_RECORDER_STOPPED: // 录音器停止录音
                        sid = (Long) msg.obj;
                        if (sessionId != sid) {
                            AILog.w(TAG, "AudioRecord callback event: MSG_RECORD_STOPPED invalid because session is expired.");
                            break;
                        }
                        // The timeout task stops with the recorder. For the two wakeup core types
                        // in isWakeupCore, recorder end does not stop the engine, and the event is
                        // logged as invalid.
                        if (noSpeechTimer != null) noSpeechTimer.cancel();
                        if (state == EngineState.STATE_RUNNING && !isWakeupCore()) {
                            state = EngineState.STATE_STOPPED;
                            if (engine != null) engine.stop(); // 停止引擎
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;
                    
                    case MSG_WAKEUP_VAD_START:
                    case MSG_WAKEUP_REC_VAD_START:
                    case MSG_VAD_START:
                        // vad start回调，一定在running状态
                        if (state == EngineState.STATE_RUNNING) {
                            // Detected speech cancels the no-speech timeout so that it cannot
                            // raise an error.
                            if (noSpeechTimer != null) noSpeechTimer.cancel();
                            sendCallbackMessage(CallbackType.MSG_BEGINNING_OF_SPEECH, null);
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;

                    case MSG_VAD_END:
                        // vad end回调，一定在running状态
                        if (state == EngineState.STATE_RUNNING) {
                            // With autoStop, end of speech ends the engine input and recording.
                            // Results are still awaited in STOPPED.
                            if (params.isAutoStop()) {
                                if (engine != null) engine.stop();
                                stopRecorderIfRecording();
                                state = EngineState.STATE_STOPPED;
                            }
                            sendCallbackMessage(CallbackType.MSG_END_OF_SPEECH, null);
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;
                    case MSG_WAKEUP_VAD_END:
                    case MSG_WAKEUP_REC_VAD_END:
                        // 只需发送end_of_speech的回调即可，跟vad is end = false一致
                        if (state == EngineState.STATE_RUNNING) {
                            sendCallbackMessage(CallbackType.MSG_END_OF_SPEECH, null);
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;

                    case MSG_VOLUME_CHANGED:
                        if (state == EngineState.STATE_RUNNING) {
                            sendCallbackMessage(CallbackType.MSG_RMS_CHANGED, msg.obj);
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;
                    
                    case MSG_AIENGINE_RESULT:
                        // Results are accepted while RUNNING or STOPPED. A last result stops the
                        // engine only if it is still RUNNING, because STOPPED already called
                        // engine.stop.
                        if (state == EngineState.STATE_RUNNING
                                || state == EngineState.STATE_STOPPED
                                ) {
                            AIResult result = (AIResult) msg.obj;
                            sendCallbackMessage(CallbackType.MSG_RESULTS, result);
                            if (result.isLast()) {
                                if (state == EngineState.STATE_RUNNING) {
                                    if (engine != null) engine.stop();
                                }
                                stopRecorderIfRecording();
                                clearPendingMessages();
                                state = EngineState.STATE_NEWED;
                            }
                            // This runs after every result. While state is still STOPPED, a
                            // re-posted start is queued again; once the state is NEWED, the first
                            // queued start runs.
                            flushPendingMessages();
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;
                    case MSG_WAKEUP_RESULT:
                        if (state == EngineState.STATE_RUNNING
                                || state == EngineState.STATE_STOPPED
                                ) {
                            AIResult result = (AIResult) msg.obj;
                            sendCallbackMessage(CallbackType.MSG_RESULTS, result);
                            // 以下几种情况下需要stop:
                            // LocalWakeup 或 LocalWakeupDnn 且 isAutoStop
                            // LocalWakeupLocalASR lastResult
                            boolean condition1 = (TextUtils.equals(params.getCoreType(), "LocalWakeupParams") || TextUtils.equals(params.getCoreType(), "LocalWakeupDnnParams")) && params.isAutoStop();
                            boolean condition2 = TextUtils.equals(params.getCoreType(), "LocalWakeupLocalASRParams")
                                    && result.isLast();
                            if (condition1 || condition2) {
                                stopRecorderIfRecording();
                                if (engine != null) engine.stop();
                                clearPendingMessages();
                                state = EngineState.STATE_NEWED;
                            }
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;

                    case MSG_WAKEUP_REC_RESULT:
                        // Every local recognition result ends the session and returns to NEWED;
                        // engine.stop is called only when the result is marked last.
                        if (state == EngineState.STATE_RUNNING
                                || state == EngineState.STATE_STOPPED
                                ) {
                            AIResult result = (AIResult) msg.obj;
                            // 自动停止engine
                            boolean isLast = result.isLast();
                            if (isLast) {
                                if (engine != null) engine.stop();
                            }
                            sendCallbackMessage(CallbackType.MSG_RESULTS, result);
                            stopRecorderIfRecording();
                            clearPendingMessages();
                            state = EngineState.STATE_NEWED;
                        } else {
                            logInvalidState(engineMsg);
                        }
                        break;
                    default:
                        break;
                }
                if (engineMsg != EngineMessage.MSG_RECORDER_RECEIVE_DATA && engineMsg != EngineMessage.MSG_VOLUME_CHANGED) {
                    AILog.d(TAG, "[Next]:\t" + state.name());
                }
            }
        };
        // 单元测试时使用独立线程代替主线程
        Looper mainLooper = context.getMainLooper();
        if (Util.isUnitTesting()) {
            HandlerThread callbackThread = new HandlerThread("handlerThread-SpeechEngine");
            callbackThread.start();
            mainLooper = callbackThread.getLooper();
        }
        callbackHandler = new Handler(mainLooper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CallbackType callbackType = CallbackType
                        .fromValue(msg.what);
                switch (callbackType) {
                    case MSG_INIT:
                        SpeechEngine2.this.listener.onInit((Integer) msg.obj);
                        break;
                    case MSG_READY_FOR_SPEECH: // 录音器已准备好
                        SpeechEngine2.this.listener.onReadyForSpeech();
                        break;
                    case MSG_BEGINNING_OF_SPEECH: // 检测到用户开始说话
                        SpeechEngine2.this.listener.onBeginningOfSpeech();
                        break;
                    case MSG_RMS_CHANGED: // rms改变
                        SpeechEngine2.this.listener.onRmsChanged((Float) msg.obj);
                        break;
                    case MSG_BUFFER_RECEIVED: // 缓冲区数据
                        byte[] data = (byte[]) msg.obj;
                        SpeechEngine2.this.listener.onBufferReceived(data);
                        break;
                    case MSG_END_OF_SPEECH: // 检测到用户说话结束
                        SpeechEngine2.this.listener.onEndOfSpeech();
                        break;
                    case MSG_RECORED_STOPPED: // audioRecord停止回调
                        SpeechEngine2.this.listener.onRecorderReleased();
                        break;
                    case MSG_RECORED_RELEASED: // audioRecord关闭释放回调
                        break;
                    case MSG_RESULTS: // 识别到最终结果
                        SpeechEngine2.this.listener.onResults((AIResult)msg.obj);
                        break;
                    case MSG_ERROR: // 识别错误回调
                        SpeechEngine2.this.listener.onError((AIError)msg.obj);
                        break;
                    default:
                        break;
                }
            }
        };
        // Engine creation is queued onto the engine looper, so init returns before the engine
        // exists; the outcome arrives through onInit.
        sendEngineMessage(EngineMessage.MSG_NEW, null);
    }
    
    public final void setListener(SpeechListener listener) {
        this.listener = listener;
    }
    /**
     *     开始语音识别
     */
    public final void start(SpeechConfig params) {
        // The handler receives params.clone(), so later changes by the caller to params do not
        // reach the queued request. If cloning fails, the request is dropped after printing the
        // stack trace.
        if (engineHandler != null) {
            try {
                sendEngineMessage(EngineMessage.MSG_START, params.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        } else {
            AILog.e(TAG, "must init engine before call start!");
        }
    }
    
    /**
     * 停止语音识别
     */
    public final void stop() {
        if (engineHandler == null) {
            AILog.e(TAG, "must init engine before call stop!");
            return;
        }
        sendEngineMessage(EngineMessage.MSG_STOP, null);
    }

    /**
     * 取消语音识别
     */
    public final void cancel() {
        if (engineHandler == null) {
            AILog.e(TAG, "must init engine before call cancel!");
            return;
        }
        sendEngineMessage(EngineMessage.MSG_CANCEL, null);
    }

    /**
     * 释放引擎
     */
    public final void release() {
        if (engineHandler == null) {
            AILog.e(TAG, "must init engine before call release!");
            return;
        }
        sendEngineMessage(EngineMessage.MSG_RELEASE, null);
    }

    public final void feed(byte[] data) {
    	if (engineHandler == null) {
            AILog.e(TAG, "must init engine before call feed!");
            return;
        }
    	// Fed data uses the same message as recorder data but with session id 0; see the session
    	// check in MSG_RECORDER_RECEIVE_DATA.
    	Object[] args = new Object[2];
        args[0] = 0L;
        args[1] = data;
        sendEngineMessage(EngineMessage.MSG_RECORDER_RECEIVE_DATA, args);
    }
    
    /**
     * 获取配置参数
     */
    public final String getEngineParam(int type) {
    	// Read directly on the calling thread rather than through the handler. engine is assigned
    	// only when MSG_NEW is handled.
    	return engine.getOption(type);
    }


    /**
     * 设置网络参数
     *
     * @param networkState
     *            服务器类型
     */
    public final void setNetworkOption(String networkState) {
    	if (engineHandler == null) {
            AILog.e(TAG, "must init engine before call opt!");
            return;
        }
        sendEngineMessage(EngineMessage.MSG_SET_NETWORK, networkState);
    }
    
    /**
     * 获取引擎内部时长
     */
    public final long getEngineTime() {
        // Returns whatever engine.getHandle() reports, read on the calling thread.
        return engine.getHandle();
    }

    /**
     * 将消息队列中的messages放入engineHandler中去
     */
    protected final void flushPendingMessages() {
        // The stack reverses the queue, so pushing each message to the front restores FIFO order:
        // a queue A,B posts B and then A, which leaves A ahead of B.
        Stack<Message> msgStack = new Stack<Message>();
        while (!pendingMessages.isEmpty()) {
            msgStack.push(pendingMessages.remove());
        }
        while (!msgStack.isEmpty()) {
            engineHandler.sendMessageAtFrontOfQueue(msgStack.pop());
        }
    }

    public final void removeResultMessages() {
        // Drops result callbacks that are queued but not yet delivered to the listener.
        if (callbackHandler != null) {
            callbackHandler.removeMessages(CallbackType.MSG_RESULTS.getValue());
        }
    }

    private void sendEngineMessage(EngineMessage msgIdentity, Object data) {
        // Posts are silently dropped while looper is null; see the looper field.
        if (looper != null) {
            Message.obtain(engineHandler, msgIdentity.getCode(), data)
                    .sendToTarget();
        }
    }

    private void sendCallbackMessage(
            CallbackType callbackMsgIdentity, Object data) {
        Message.obtain(callbackHandler,
                callbackMsgIdentity.getValue(), data).sendToTarget();
    }

    

    // --------- implements RecordCallback --------------
    @Override
    public final void onStart(long sessionId) {
        // The engine message and the readiness callback are posted to separate loopers, so their
        // relative timing is not fixed.
        sendEngineMessage(EngineMessage.MSG_RECORDER_START, sessionId);
        sendCallbackMessage(CallbackType.MSG_READY_FOR_SPEECH, null);
    }

    @Override
    public final void onData(long sessionId, byte[] data, int size) {
        // Only size bytes are valid. The copy is what the engine thread later feeds and passes to
        // onBufferReceived.
        byte[] array = new byte[size];
        System.arraycopy(data, 0, array, 0, size);
        Object[] msg = new Object[2];
        msg[0] = sessionId;
        msg[1] = array;
        sendEngineMessage(EngineMessage.MSG_RECORDER_RECEIVE_DATA, msg);
    }

    @Override
    public final void onEnd(long sessionId) {
        sendEngineMessage(EngineMessage.MSG_RECORDER_STOPPED, sessionId);
        sendCallbackMessage(CallbackType.MSG_RECORED_STOPPED, null);
    }

    @Override
    public final void onComplete() {
        // The engine handler has no case for MSG_RECORDER_RELEASED, so it falls to default.
        sendEngineMessage(EngineMessage.MSG_RECORDER_RELEASED, null);
        sendCallbackMessage(CallbackType.MSG_RECORED_RELEASED, null);
    }

    @Override
    public final void onError(AIError error) {
        // Recorder failures use the same path as engine errors: teardown in RUNNING or STOPPED,
        // then onError.
        sendEngineMessage(EngineMessage.MSG_ERROR, error);
    }

    // --------- implements VadListener --------------------

    @Override
    public final void onVadStart() {
        sendEngineMessage(EngineMessage.MSG_VAD_START, null);
    }

    @Override
    public final void onVadEnd() {
        sendEngineMessage(EngineMessage.MSG_VAD_END, null);
    }

    @Override
    public final void onVolumeChanged(float rms) {
        sendEngineMessage(EngineMessage.MSG_VOLUME_CHANGED, rms);
    }

    // --------- implements WakeupParser.NotifyCallback ---------------------
    @Override
    public final void onWakeupVadStart() {
        sendEngineMessage(EngineMessage.MSG_WAKEUP_VAD_START, null);
    }

    @Override
    public final void onWakeupVadEnd(int isLongSpeech) {
        // isLongSpeech is not passed on; the handler only sends end-of-speech.
        sendEngineMessage(EngineMessage.MSG_WAKEUP_VAD_END, null);
    }

    @Override
    public final void onWakeupResult(AIResult result) {
        sendEngineMessage(EngineMessage.MSG_WAKEUP_RESULT, result);
    }
    
    // ------------implements LocalAsrParser.NotifyCallback ---------------------
    @Override
    public final void onRecognitionVadStart() {
        sendEngineMessage(EngineMessage.MSG_WAKEUP_REC_VAD_START, null);
    }

    @Override
    public final void onRecognitionVadEnd(int type) {
        // Types above 4 post true, type 4 posts false, and lower types post nothing; the handler
        // sends end-of-speech whatever the payload is.
        if (type > 4) {
            sendEngineMessage(EngineMessage.MSG_WAKEUP_REC_VAD_END, true);
        } else if (type == 4) {
            sendEngineMessage(EngineMessage.MSG_WAKEUP_REC_VAD_END, false);
        }
    }

    @Override
    public final void onRecognitionResult(AIResult recogResult) {
        sendEngineMessage(EngineMessage.MSG_WAKEUP_REC_RESULT, recogResult);
    }

    /**
     * 检查证书相关
     */
    private boolean checkProvision(AIEngineConfig config) {
        // Builds a comma-separated list of serial number paths: the resource directory, plus
        // external storage when it is mounted, e.g.
        // "<resourceDir>/.serialNum,<externalDir>/.serialNum". A canonical-path failure keeps only
        // the first path.
        String serialNum = Util.getResourceDir(context) + File.separator
                + ".serialNum";
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            try {
                serialNum = serialNum
                        + ","
                        + Environment.getExternalStorageDirectory()
                                .getCanonicalPath() + File.separator
                        + ".serialNum";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        config.setSerialNumber(serialNum);
        // A failed preparation posts error 70913 and returns false.
        if (config.getProvisionFile().prepare(context) == -1) {
            AIError error = new AIError(
                    70913,
                    "证书文件准备失败，请检查provision.file文件是否存放在assets目录下");
            sendEngineMessage(EngineMessage.MSG_ERROR, error);
            return false;
        }
        return true;
    }

    final Recorder createRecorder() {
        // Must run after params is set by MSG_START, because both recorder kinds are built from
        // the current session's settings.
        if (params.isSimulatedMode()) {
            // A simulated recorder is started from the current params. startRecorder also
            // rebuilds it on every start.
            return SimulatedRecorder.start(params);
        } else {
            // The real recorder is configured from sample rate, interval and record timeout, with
            // this object as its RecordCallback.
            return AudioRecorder.getInstance(
                    this.params.getSampleRate(), this.params.getIntervalTime(),
                    this.params.getRecordTimeout(),
                    this);
        }
    }

    /**
     * Returns 0 on success and -1 when config is null, VAD preparation fails or native init
     * returns 0. Errors posted from here are handled after MSG_NEW, while state is still IDLE, so
     * they go straight to onError.
     */
    private int createEngine(AIEngineConfig config, AIEngine aiEngine) {
        if (config == null) {
            return -1;
        }
        
        /*
         * 准备资源文件
         */
        String[] opts = config.getOptions();
        // Each option resource and the library are copied into the resource directory. The Lua
        // path then points at the copied library.
        if (opts != null && opts.length > 0) {
            for (String opt : opts) {
                Util.copyResource(context, opt);
            }
        }
        Util.copyResource(context, config.getLibName());
        
        // 设置资源路径
        String luaFilePath = Util.getResourceDir(context) + File.separator + config.getLibName();
        config.setLuaPath(luaFilePath);
        
        // 检查vad资源文件
        if (config.isVadRunning()) {
            if (config.getVad().prepare(context) == -1) {
                sendEngineMessage(EngineMessage.MSG_ERROR, new AIError(70912, "VAD资源准备失败，请检查是否存放在assets目录下"));
                return -1;
            }
        }

        // 准备证书文件
        checkProvision(config);
        String cfg = config == null ? null : config.toString();
        AILog.d(TAG, "config" + cfg);
        long handle = aiEngine.init(cfg, context);
        AILog.d(TAG, "AIEngine create return " + handle + ".");
        // aiEngine.init returns 0 on failure; any other value counts as success (status 0).
        return handle != 0 ? 0 : -1;
    }

    private void logInvalidState(EngineMessage msgIdentity) {
        AILog.w(TAG, "Invalid State：" + state.name() + " when MSG: " + msgIdentity.name());
    }

    /**
     * Mutates the session config before serializing it: it fills in the device id when it is empty
     * and sets network quality for online requests that carry audio.
     */
    private void startEngine(final SpeechConfig config,
            final AIEngine engine) {
        // 未设置设备ID时使用本机ID
        boolean offline = config.getServerType().equals("native"); // 离线模式
        if (config.getDeviceId().equals("")) {
            config.setDeviceId(Util.getDid(context));
        }
        if (!offline && config.isAttachAudio()) {
            config.setNetworkQuality(Util.getNetworkQuality(context));
        }
        String json = config.toString();
        AILog.d(TAG, "SpeechParams:\t" + json);
        synchronized (recordIdTypes) {
            String recordId = engine.start(json,this);
            AILog.d(TAG, "recordId:" + recordId);
            // A null record id means the engine did not start; error 70902 then takes the normal
            // error path and returns the state to NEWED.
            if (recordId == null) {
                AIError error = new AIError(
                        70902, "无法启动引擎!");
                sendEngineMessage(EngineMessage.MSG_ERROR, error);
            } else {
                recordIdTypes.put(recordId, config.getCoreType());
            }
        }
        
    }

    private void startRecorder() {
        // A simulated recorder is rebuilt from the current params on every start; a real recorder
        // is reused. The returned session id invalidates events from earlier sessions.
        if (null != recorder) {
            if (recorder instanceof SimulatedRecorder) {
                recorder = createRecorder();
            }
            sessionId = recorder.start(this);
        }
    }

    /**
     * 停止录音器
     */
    private void stopRecorderIfRecording() {
        // Only a recorder that reports recording is stopped, so calling this when idle or already
        // stopped does nothing.
        if (null != recorder && recorder.isRecording()) {
            AILog.d(TAG, "detect recording , stop recorder!");
            recorder.stop();
        }
    }

    /**
     * 移除State为无效状态的消息
     */
    private void clearPendingMessages() {
        // Removes every category -1 message from the engine queue, including errors, results and
        // network options. Control messages (category 1) survive. pendingMessages is not touched.
        for (EngineMessage emsg : EngineMessage.values()) {
            if (emsg.getCategory() == -1 && engineHandler.hasMessages(emsg.code)) {
                engineHandler.removeMessages(emsg.code);
                AILog.d(TAG, "clear message: " + emsg.name());
            }
        }
    }

    /**
     * 启动无语音超时任务，当录音器开始录音时开启
     */
    private void startNoSpeechTimer() {
        // Any earlier task is cancelled first, so at most one timeout is pending. A timeout of 0
        // or less creates the task but never schedules it. An IllegalStateException from
        // scheduling is caught and printed.
        if (noSpeechTimer != null) {
            noSpeechTimer.cancel();
        }
        noSpeechTimer = new NoSpeechTimeoutTask();
        try {
            if (params.getNoSpeechTimeout() > 0) {
                AILog.w(TAG, "no Speech timeout:" + params.getNoSpeechTimeout());
                AITimer.getInstance().schedule(noSpeechTimer,
                        params.getNoSpeechTimeout());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void feedEngine(AIEngine engine, byte[] data) {
    	if (engine != null ) {
    		// With echo enabled, audio goes through engine.echo instead of engine.feed.
    		if ( params.isEchoEnable() ){
    			engine.echo(data, data.length);
    		}else {
    	        engine.feed(data);
    		}
    	}
    }

    private boolean isWakeupCore() {
        // Only these two core types keep the engine running after the recorder ends;
        // LocalWakeupDnnParams is not included.
        return TextUtils.equals(params.getCoreType(), "LocalWakeupParams") ||
                TextUtils.equals(params.getCoreType(), "LocalWakeupLocalASRParams");
    }

    /**
     * SpeechEngine状态
     */
    public enum EngineState {
        STATE_IDLE, // 空闲
        STATE_NEWED, // 已创建
        STATE_RUNNING, // 运行中
        STATE_STOPPED, // 已停止
        STATE_ERROR, // 错误
    }

    /**
     * 引擎内部通信消息标识
     *   category--1 表示无效状态
     */
    public enum EngineMessage {
        MSG_NEW(0x01, 1),
        MSG_START(0x02, 1),
        MSG_CANCEL(0x03, 1),
        MSG_STOP(0x04, 1),
        MSG_RELEASE(0x05, 1),
        MSG_RECORDER_STOPPED(0x06, -1),
        MSG_RECORDER_RELEASED(0x07, -1),
        MSG_VAD_START(0x09, -1),
        MSG_VAD_END(0x0A, -1),
        MSG_VOLUME_CHANGED(0x0B, -1),
        MSG_ERROR(0x0C, -1),
        MSG_AIENGINE_RESULT(0x0D, -1),
        MSG_RECORDER_START(0x0E, -1),
        MSG_RECORDER_RECEIVE_DATA(0x0F, -1),
        MSG_WAKEUP_RESULT(0x10, -1),
        MSG_WAKEUP_VAD_START(0x11, -1),
        MSG_WAKEUP_VAD_END(0x12, -1),
        MSG_WAKEUP_REC_VAD_START(0x13, -1),
        MSG_WAKEUP_REC_VAD_END(0x14, -1),
        MSG_WAKEUP_REC_RESULT(0x15, -1),
        MSG_SET_NETWORK(0x16, -1),
        ;

        private int code;
        private int category;

        private EngineMessage(int code, int category) {
            this.code = code;
            this.category = category;
        }

        public int getCode() {
            return code;
        }

        public int getCategory() {
            return category;
        }

        /**
         * Returns null for a code that has no matching constant.
         */
        public static EngineMessage fromCode(int code) {
            for (EngineMessage emsg : EngineMessage.values()) {
                if (code == emsg.code) { return emsg; }
            }
            return null;
        }
    }

    /**
     * 回调用户的callbackHandler中的消息标识
     */
    public enum CallbackType {
        MSG_INIT(0x01),
        MSG_BEGINNING_OF_SPEECH(0x02),
        MSG_END_OF_SPEECH(0x03),
        MSG_BUFFER_RECEIVED(0x04),
        MSG_RECORED_RELEASED(0x05),
        MSG_ERROR(0x06),
        MSG_READY_FOR_SPEECH(0x07),
        MSG_RESULTS(0x08),
        MSG_RMS_CHANGED(0x09),
        MSG_RECORED_STOPPED(0x0A),
        ;

        private int value;

        private CallbackType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a value that has no matching constant.
         */
        public static CallbackType fromValue(int value) {
            for (CallbackType type : CallbackType.values()) {
                if (value == type.value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * 超时任务
     */
    final class NoSpeechTimeoutTask extends TimerTask {

        private SpeechEngine2 outer;

        NoSpeechTimeoutTask() {
            outer = SpeechEngine2.this;
        }

        @Override
        public void run() {
            AIError error = new AIError(
                    70904,"没有检测到语音");
            outer.sendEngineMessage(
                    EngineMessage.MSG_ERROR,
                    error);
            AILog.w(TAG, "no speech timeout!");
        }
    }
}

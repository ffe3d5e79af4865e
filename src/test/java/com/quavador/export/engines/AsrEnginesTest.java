package com.quavador.export.engines;

import static com.quavador.export.engines.Events.pcm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavador.common.AIConstant;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** Cloud, local and mixed recognition and the cloud dialog on the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AsrEnginesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void cloudAsrRecognisesMockAudioAndEndsOnVadEnd() throws Exception {
        Events events = new Events();
        AICloudASREngine engine = AICloudASREngine.createInstance();
        engine.setUseMock(true);
        engine.setData(pcm(300, 0, 1000, 8000, 600, 0));
        engine.setIsSimulateSpeed(true);
        engine.setRes("aihome");
        engine.init(context, events, "key", "secret");
        events.await("init");
        engine.setNetWorkState("WIFI");
        engine.start();
        events.await("last");
        assertEquals("WIFI", engine.getInfo(2));
        // The cloud sends a partial result when the speech ends and the last one at stop.
        assertEquals("[init 0, begin, end, partial, last]", events.log());
        assertTrue(events.rms > 0);
        JSONObject result = events.lastResult();
        assertEquals("零", result.getString("rec"));
        assertEquals("aihome", result.getJSONObject("semantics").getJSONObject("request").getString("domain"));
        engine.destroy();
    }

    @Test
    public void localAsrHearsTheMicrophoneUntilStopRecording() throws Exception {
        // 300 ms of noise, then a tone for as long as the microphone is read.
        final byte[][] audio = {pcm(300, 0, 30000, 8000)};
        final int[] pos = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return -1;
                }
                System.arraycopy(audio[0], pos[0], data, offset, size);
                pos[0] += size;
                return size;
            }
        });
        Events events = new Events();
        AILocalASREngine engine = AILocalASREngine.createInstance();
        engine.setNetBin("asr_net.bin");
        engine.setResBin("asr_res.bin");
        engine.setSlotName(new String[]{"light"});
        engine.setSlotContent(new String[]{"开灯", "关灯"});
        engine.setNBest(2);
        engine.init(context, events, "key", "secret");
        events.await("init");
        engine.start();
        assertTrue(engine.isBusy());
        events.await("begin");
        engine.stopRecording();
        events.await("last");
        assertFalse(engine.isBusy());
        assertEquals("[init 0, begin, last]", events.log());
        // The words come from the slots, and nbest gives both.
        JSONObject result = events.lastResult();
        assertEquals("light", result.getJSONObject("sem").getString("domain"));
        assertEquals(2, result.getJSONArray("nbest").length());
        assertTrue(result.getString("rec").matches("开灯|关灯"));

        // cancel ends the next session at once: the engine is free, and the end of this shorter
        // word brings no callback.
        audio[0] = pcm(300, 0, 3000, 8000, 30000, 0);
        pos[0] = 0;
        engine.start();
        events.await("begin");
        engine.cancel();
        assertFalse(engine.isBusy());
        Thread.sleep(2000);
        Events.drain();
        assertEquals("[init 0, begin, last, begin]", events.log());
        engine.destroy();
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        // Nobody speaks before the no-speech timeout: 70904, and the session is over.
        Events events = new Events();
        AILocalASREngine local = AILocalASREngine.createInstance();
        local.setNetBin("asr_net.bin");
        local.setResBin("asr_res.bin");
        local.setUseMock(true);
        local.setData(pcm(3000, 0));
        local.setIsSimulateSpeed(true);
        local.setNoSpeechTimeOut(500);
        local.init(context, events, "key", "secret");
        events.await("init");
        local.start();
        events.await("error");
        assertEquals("[init 0, error 70904]", events.log());
        assertFalse(local.isBusy());
        // A start the engine cannot take (a decoder beam of 0): 70902.
        local.setBeam(0);
        local.start();
        events.await("error");
        assertEquals("[init 0, error 70904, error 70902]", events.log());
        local.destroy();

        // A net bin missing from the assets: the engine is not made, and then the missing
        // provision file is reported too.
        Events noNet = new Events();
        AILocalASREngine broken = AILocalASREngine.createInstance();
        broken.setNetBin("missing_net.bin");
        broken.setResBin("asr_res.bin");
        broken.init(context, noNet, "key", "secret");
        noNet.await("error");
        assertEquals("[init -1, error 70913]", noNet.log());

        // A VAD resource missing from the assets: init fails with 70912.
        Events noVad = new Events();
        AICloudASREngine cloud = AICloudASREngine.createInstance();
        cloud.setVadResource("missing_vad.bin");
        cloud.init(context, noVad, "key", "secret");
        noVad.await("error");
        assertEquals("[init -1, error 70912]", noVad.log());
    }

    @Test
    public void cloudDialogAnswersTextWithoutAudioAndFedAudio() throws Exception {
        Events events = new Events();
        AICloudDialogEngine engine = AICloudDialogEngine.createInstance();
        engine.init(context, events, "key", "secret");
        events.await("init");
        assertNotEquals(0, engine.getEngineId());

        engine.startWithText("打开空调");
        events.await("last");
        assertEquals("打开空调", events.lastResult().getString("input"));
        assertEquals("[init 0, last]", events.log());

        Events.drain();
        engine.startWithRecording();
        engine.feedData(pcm(300, 0, 1000, 8000, 600, 0));
        events.await("last");
        assertEquals("[init 0, last, begin, end, partial, last]", events.log());
        assertEquals("零", events.lastResult().getString("input"));
        engine.destroy();
    }

    @Test
    public void echoModeTakesThePlayedSoundOffTheMicrophone() throws Exception {
        // The microphone hears a word, then the device's own playback, which the reference
        // channel carries; only the word (500 ms: the sixth digit) is recognised. Opened in stereo,
        // the microphone gives both channels interleaved, else the first alone; then silence.
        byte[] mic = pcm(300, 0, 500, 8000, 600, 0, 800, 6000, 600, 0);
        byte[] ref = pcm(300, 0, 500, 0, 600, 0, 800, 6000, 600, 0);
        byte[] stereo = new byte[mic.length * 2];
        for (int i = 0; i < mic.length; i += 2) {
            System.arraycopy(mic, i, stereo, 2 * i, 2);
            System.arraycopy(ref, i, stereo, 2 * i + 2, 2);
        }
        final int[] pos = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return -1;
                }
                byte[] audio = record.getChannelCount() == 2 ? stereo : mic;
                int n = Math.max(0, Math.min(size, audio.length - pos[0]));
                System.arraycopy(audio, pos[0], data, offset, n);
                Arrays.fill(data, offset + n, offset + size, (byte) 0);
                pos[0] += n;
                return size;
            }
        });
        AIConstant.setEchoEnable(true);
        try {
            Events events = new Events();
            AICloudASREngine engine = AICloudASREngine.createInstance();
            engine.init(context, events, "key", "secret");
            events.await("init");
            engine.start();
            events.await("last");
            assertEquals("五", events.lastResult().getString("rec"));
            engine.destroy();
        } finally {
            AIConstant.setEchoEnable(false);
        }
    }

    /** A mixed engine on the test assets for fed audio; the cloud's domain is "forecast". */
    private static AIMixASREngine mixEngine() {
        AIMixASREngine engine = AIMixASREngine.createInstance();
        engine.setNetBin("asr_net.bin");
        engine.setResBin("asr_res.bin");
        engine.setDomain("forecast");
        engine.setUseCustomFeed(true);
        return engine;
    }

    /** Feeds one utterance to the mixed engine and tells which side's last result came out. */
    private static String mix(AIMixASREngine engine, Events events, int amplitude) throws Exception {
        Events.drain();
        engine.start();
        engine.feedData(pcm(300, 0, 1000, amplitude, 600, 0));
        events.await("last");
        JSONObject result = events.lastResult();
        return result.has("sem") ? "local " + result.getJSONObject("sem").getString("domain")
                : "cloud " + result.getJSONObject("semantics").getJSONObject("request").getString("domain");
    }

    @Test
    public void mixedAsrMergesLocalAndCloudResults() throws Exception {
        Events events = new Events();
        AIMixASREngine engine = mixEngine();
        engine.init(context, events, "key", "secret");
        events.await("init");

        // Loud speech gives a local confidence near 1, quiet speech about 0.5.
        // A cloud domain that is not the local one wins unless the local domain is listed.
        assertEquals("cloud forecast", mix(engine, events, 8000));
        engine.setLocalBetterDomains(new String[]{"weather"});
        assertEquals("local weather", mix(engine, events, 8000));
        // Below the local threshold (0.6) the cloud wins, unless the cloud domain maps to the local
        // one and the confidence reaches the cloud threshold (0.4).
        assertEquals("cloud forecast", mix(engine, events, 600));
        engine.putCloudLocalDomainMap("forecast", "weather");
        assertEquals("local weather", mix(engine, events, 600));
        engine.setLthThreshold(0.6f);
        assertEquals("cloud forecast", mix(engine, events, 600));

        // A caller's rule overrides the thresholds.
        engine.setMergeRule((local, cloud) -> cloud);
        assertEquals("cloud forecast", mix(engine, events, 8000));
        engine.setMergeRule(null);

        // Without the cloud the local result comes out alone. This utterance is mock data through
        // the recorder, which also writes it to the WAV file named by setUserId.
        engine.setLocalBetterDomains(new String[0]);
        Events.drain();
        engine.setUseCloud(false);
        File wav = new File(context.getCacheDir(), "mix.wav");
        byte[] audio = pcm(300, 0, 1000, 8000, 600, 0);
        engine.setUseCustomFeed(false);
        engine.setUseMock(true);
        engine.setData(audio);
        engine.setIsSimulateSpeed(false);
        engine.setUserId(wav.getPath());
        engine.start();
        events.await("last");
        assertTrue(events.lastResult().has("sem"));
        assertEquals(44 + audio.length, wav.length());
        assertFalse(engine.isBusy());
        engine.destroy();

        // A recording cancelled while speech goes on still closes its WAV file, whose header
        // then holds the size of the audio written.
        AIMixASREngine cancelled = mixEngine();
        cancelled.setUseCustomFeed(false);
        cancelled.setUseMock(true);
        cancelled.setData(pcm(300, 0, 3000, 8000));
        cancelled.setIsSimulateSpeed(true);
        cancelled.setUserId(wav.getPath());
        cancelled.init(context, events, "key", "secret");
        events.await("init");
        cancelled.start();
        events.await("begin");
        cancelled.cancel();
        long end = System.currentTimeMillis() + 5000;
        while (wavDataSize(wav) == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(wavDataSize(wav) > 0);
        assertEquals(wav.length() - 44, wavDataSize(wav));
        cancelled.destroy();
    }

    private static int wavDataSize(File wav) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(wav.toPath()), 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    public void mixedAsrCloudPreferMergesAtOnceUnlessTheCloudIsNotGoodAtTheDomain() throws Exception {
        // Without VAD the local side answers only at stopRecording; in RT mode 1 the cloud answers
        // when the speech ends. Loud speech would make the local result win on its confidence.
        Events events = new Events();
        AIMixASREngine engine = mixEngine();
        engine.setVadEnable(false);
        engine.setRTMode(1);
        engine.setLocalBetterDomains(new String[]{"weather"});
        engine.setIsPreferCloud(true);
        engine.init(context, events, "key", "secret");
        events.await("init");
        assertEquals("cloud forecast", mix(engine, events, 8000));

        // For a domain the cloud is not good at, it waits for the local result, which then wins.
        engine.setCloudNotGoodAtDomains(new String[]{"forecast"});
        Events.drain();
        engine.start();
        engine.feedData(pcm(300, 0, 1000, 8000, 600, 0));
        // Either order of the answers gives local here; this lets the cloud's come first.
        Events.drain();
        engine.stopRecording();
        events.await("last");
        assertEquals("weather", events.lastResult().getJSONObject("sem").getString("domain"));

        // A loud local result that waits for a cloud without network is dropped by cancel, so
        // the next utterance's cloud answer waits for its own, quiet local result, and wins.
        Events.drain();
        engine.setNetWorkState("NULL");
        engine.start();
        engine.feedData(pcm(300, 0, 1000, 8000, 600, 0));
        engine.stopRecording();
        Thread.sleep(500);
        Events.drain();
        engine.cancel();
        Events.drain();
        engine.setNetWorkState("WIFI");
        engine.start();
        engine.feedData(pcm(300, 0, 1000, 600, 600, 0));
        Events.drain();
        engine.stopRecording();
        events.await("last");
        assertEquals("forecast", events.lastResult().getJSONObject("semantics").getJSONObject("request").getString("domain"));
        engine.destroy();
    }

    @Test
    public void mixedAsrGoesOnWithTheLocalResultWhenTheCloudFails() throws Exception {
        // Without network the cloud sends nothing until its transfer timeout (60 s by default).
        Events events = new Events();
        AIMixASREngine engine = mixEngine();
        engine.init(context, events, "key", "secret");
        events.await("init");
        engine.setNetWorkState("NULL");
        engine.setLocalBetterDomains(new String[]{"weather"});
        // Local prefer ends the wait for a local result above the threshold in a local domain,
        engine.setWaitCloudTimeout(60000);
        engine.setIsRelyOnLocalConf(true);
        assertEquals("local weather", mix(engine, events, 8000));
        // else the engine's own cloud timeout does.
        engine.setIsRelyOnLocalConf(false);
        engine.setWaitCloudTimeout(100);
        assertEquals("local weather", mix(engine, events, 8000));
        engine.destroy();

        // With a 1 s transfer timeout the cloud's network error (70911) ends the wait, unreported.
        Events failed = new Events();
        AIMixASREngine quick = mixEngine();
        quick.setHttpTransferTimeout(1);
        quick.init(context, failed, "key", "secret");
        failed.await("init");
        quick.setNetWorkState("NULL");
        quick.setWaitCloudTimeout(60000);
        assertEquals("local weather", mix(quick, failed, 8000));
        assertEquals("[init 0, begin, end, last]", failed.log());
        quick.destroy();
    }
}

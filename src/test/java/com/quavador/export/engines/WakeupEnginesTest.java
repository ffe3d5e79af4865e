package com.quavador.export.engines;

import static com.quavador.export.engines.Events.pcm;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Wakeup, DNN wakeup, and wakeup followed by recognition on the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WakeupEnginesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** One spoken word followed by silence, and two. */
    private static final byte[] WORD = pcm(300, 0, 800, 8000, 600, 0);
    private static final byte[] TWO_WORDS = pcm(300, 0, 800, 8000, 600, 0, 800, 8000, 600, 0);

    @Test
    public void wakeupWakesOnceOrKeepsListeningAsStopOnWakeupSuccessSays() throws Exception {
        Events events = new Events();
        AILocalWakeupEngine engine = AILocalWakeupEngine.createInstance();
        engine.setNetBin("wakeup_net.bin");
        engine.setResBin("wakeup_res.bin");
        engine.setUseCustomFeed(true);
        engine.init(context, events, "key", "secret");
        events.await("init");

        // By default the session ends with the first wakeup, so a word spoken after it is not
        // heard. (Fed together, the engine would already have sent that word's events, and they
        // could reach the next session.)
        engine.start();
        engine.feedData(WORD);
        events.await("wakeup");
        engine.feedData(WORD);
        Events.drain();

        engine.setStopOnWakeupSuccess(false);
        engine.start();
        engine.feedData(TWO_WORDS);
        events.await("wakeup");
        events.await("wakeup");
        engine.stop();
        String wakeup = ", begin, end, wakeup 你好小助 1 false";
        assertEquals("[init 0" + wakeup + wakeup + wakeup + "]", events.log());
        engine.destroy();
    }

    @Test
    public void dnnWakeupWakesOnItsWordsAboveTheThreshold() throws Exception {
        Events events = new Events();
        AILocalWakeupDnnEngine engine = AILocalWakeupDnnEngine.createInstance();
        engine.setResBin("wakeup.bin");
        engine.setWords(new String[]{"打开灯"});
        engine.setThreshold(0.6f);
        engine.setUseCustomFeed(true);
        engine.init(context, events, "key", "secret");
        events.await("init");
        engine.start();
        // A quiet word (confidence about 0.5) does not wake; the loud one that follows does.
        engine.feedData(pcm(300, 0, 800, 600, 600, 0, 800, 8000, 600, 0));
        events.await("wakeup");
        assertEquals("[init 0, wakeup 打开灯 true]", events.log());
        engine.destroy();

        // A model file that is not there: the engine cannot be made.
        Events missing = new Events();
        AILocalWakeupDnnEngine broken = AILocalWakeupDnnEngine.createInstance();
        broken.setResBin("no_such_model.bin");
        broken.init(context, missing, "key", "secret");
        assertEquals("init -1", missing.await("init"));
    }

    @Test
    public void wakeupAsrWakesThenRecognisesTheNextWords() throws Exception {
        Events events = new Events();
        AILocalWakeupASREngine engine = AILocalWakeupASREngine.createInstance();
        engine.setWakeupNetBin("wakeup_net.bin");
        engine.setWakeupResBin("wakeup_res.bin");
        engine.setASRNetBin("asr_net.bin");
        engine.setASRResBin("asr_res.bin");
        engine.setUseMock(true);
        engine.setData(pcm(300, 0, 800, 8000, 600, 0, 1000, 8000, 800, 0));
        engine.init(context, events, "key", "secret");
        events.await("init");
        engine.start();
        events.await("wakeup 你好小助");
        events.await("asr");
        assertEquals("今天天气怎么样", events.lastResult().getString("rec"));
        engine.destroy();
    }
}

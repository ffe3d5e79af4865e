/*
 * Exercises engines that work on text, JSON and files rather than the microphone: local dialog
 * turns, dialog resources, grammar compilation, authentication without a provision file, and
 * upload logging. Most tests create an engine and wait for init through the shared Events
 * listener. Each one then drives a single action and checks either the logged callbacks or the
 * file the engine wrote. Events.drain before each dialog turn lets the shared looper clear queued
 * work. Without it, the next await could pick up an earlier turn's result.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.quavador.common.Util;
import com.quavador.speech.AIAuthEngine;
import com.quavador.speech.AIUploadEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Local dialog, dialog resources, grammar, auth and upload on the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TextEnginesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void localDialogAnswersEachTurnAndResetStartsOver() throws Exception {
        Events events = new Events();
        AILocalDialogEngine engine = AILocalDialogEngine.createInstance();
        engine.setResource("sds.zip", "sds.cfg");
        engine.init(context, events, "key", "secret");
        events.await("init");
        // The message id and data set here are echoed back in every turn's result, which the loop
        // checks.
        engine.setMsgId(7);
        engine.setMsgData(new JSONObject().put("q", "hi"));
        int[] turns = new int[3];
        for (int i = 0; i < 3; i++) {
            Events.drain();
            // Two starts advance the turn counter to 1 and then 2, and a reset answers as a fresh
            // first turn, giving [1, 2, 1].
            if (i < 2) engine.start(); else engine.reset();
            events.await("last");
            JSONObject result = events.lastResult();
            assertEquals(7, result.getInt("msgID"));
            assertEquals("hi", result.getJSONObject("data").getString("q"));
            turns[i] = result.getInt("turn");
        }
        assertEquals("[1, 2, 1]", java.util.Arrays.toString(turns));
        engine.destory();
    }

    @Test
    public void dialogResourcesJoinTheChunksIntoOneResult() throws Exception {
        Events events = new Events();
        AILocalDialogResEngine engine = AILocalDialogResEngine.createInstance();
        engine.setResName("dlgres.bin");
        engine.init(context, events, "key", "secret");
        events.await("init");
        JSONObject book = new JSONObject();
        // Contact i maps to the number "1380000" followed by i, so contact7 holds "13800007".
        for (int i = 0; i < 20; i++) book.put("contact" + i, new JSONArray().put("1380000" + i));
        engine.start(book);
        events.await("last");
        assertEquals("[init 0, last]", events.log());
        // The whole result object is read here, not its "result" member as lastResult does, since
        // the count and addressBook sit at the top level.
        JSONObject result = new JSONObject(events.results.get(0).getResultObject().toString());
        assertEquals(20, result.getInt("count"));
        assertEquals("13800007", result.getJSONObject("addressBook").getJSONArray("contact7").getString(0));
        engine.destroy();
    }

    @Test
    public void grammarIsCompiledToTheOutputFileAndAnEmptyOneIsRefused() throws Exception {
        Events events = new Events();
        AILocalGrammarEngine engine = AILocalGrammarEngine.createInstance();
        engine.setResFileName("ebnfc.bin");
        engine.init(context, events, "key", "secret");
        events.await("init");
        engine.setEbnf("$light = 开灯 | 关灯;");
        engine.update();
        // The compiled grammar lands in the resource directory under the engine's fixed output
        // name, and the update callback reports that same path.
        String path = Util.getResourceDir(context) + File.separator + AILocalGrammarEngine.OUTPUT_NAME;
        assertEquals("updated " + path, events.await("updated"));
        // Each alternative of the rule becomes one line, the rule name and the word separated by a
        // tab.
        assertEquals("light\t开灯\nlight\t关灯\n", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        engine.destroy();

        // An empty grammar is not taken, so the engine is asked without one and refuses.
        Events empty = new Events();
        AILocalGrammarEngine other = AILocalGrammarEngine.createInstance();
        other.setResFileName("ebnfc.bin");
        other.init(context, empty, "key", "secret");
        empty.await("init");
        other.setEbnf("");
        other.update();
        // Only that some error arrives is checked, not its code.
        empty.await("error");
        other.destroy();
    }

    @Test
    public void authRefusesWithoutALicence() throws Exception {
        Events events = new Events();
        AIAuthEngine auth = AIAuthEngine.getInstance(context);
        auth.setOnAuthListener(events);
        // Without a provision file, init throws FileNotFoundException whose message starts with
        // the code 70913. The listener then receives exactly one auth failure, from doAuth or
        // init.
        try {
            auth.init("product", "profile", "activation");
            fail("init went on without a provision file");
        } catch (FileNotFoundException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("70913"));
        }
        assertFalse(auth.isAuthed());
        assertFalse(auth.doAuth());
        assertEquals("[auth failed]", events.log());
    }

    @Test
    public void uploadHandsThePostedJsonToTheEngine() throws Exception {
        File dir = new File(context.getCacheDir(), "upload");
        dir.mkdirs();
        AIUploadEngine upload = AIUploadEngine.getInstance(context);
        // The temp directory set here is where the engine writes upload.log, so it must exist
        // before init.
        upload.setTmpDir(dir.getPath());
        upload.init();
        upload.setNetWorkState("WIFI");
        upload.postJSON(new JSONObject().put("event", "asr"));
        // The posted JSON is written as one line, ended by a newline, to upload.log in the temp
        // directory.
        assertEquals("{\"event\":\"asr\"}\n", new String(Files.readAllBytes(new File(dir, "upload.log").toPath()), StandardCharsets.UTF_8));
        upload.destroy();
    }
}

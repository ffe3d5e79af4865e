/*
 * Checks process-wide switches and helpers shared by both SDK sides: the AIConstant and QuavaDor
 * log switches, including appending to a log file; the crash log level that
 * UncaughtExceptionLogger picks from EngineConfig.DUMP_CRASH_LOG; the counting helpers in b_2; and
 * how JsonUtil and AIError read engine error JSON. Console output is read back from Robolectric's
 * ShadowLog by tag. Because the switches are static fields, resetStatics turns them all off after
 * every test so one test's settings cannot leak into the next.
 */
package com.quavador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.quavador.common.AIConstant;
import com.quavador.common.AppLogger;
import com.quavador.common.AILog;
import com.quavador.common.Util;

import org.apache.commons.collections4.b_2;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The log switches, the crash logger, b_2's collection helpers, engine error rules. */
@RunWith(RobolectricTestRunner.class)
public class CoreSwitchesTest {

    @After
    public void resetStatics() {
        AIConstant.closeLog();
        AppLogger.enabled = false;
        AILog.logToFile = false;
        EngineConfig.DUMP_CRASH_LOG = false;
    }

    /**
     * Joins every ShadowLog entry for the tag as "type:msg" lines so a test can search the text
     * with contains; a tag never logged gives an empty string.
     */
    private static String logged(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            sb.append(item.type).append(':').append(item.msg).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void openLogAndCloseLogSwitchConsoleAndFileLogging() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(Util.getExternalCacheDir(context), "switch.log");
        // A log file left from an earlier run is appended to.
        file.getParentFile().mkdirs();
        // Seeding the file before openLogFile shows whether opening truncates it: the later
        // startsWith check needs this line to survive.
        Files.write(file.toPath(), "earlier\n".getBytes(StandardCharsets.UTF_8));
        AILog.logToFile = true;
        AILog.openLogFile(context, "switch.log");

        // The same debug call runs once with logging on and once off; the second line must reach
        // neither the console nor the file.
        AIConstant.openLog();
        AILog.debug("Switch", "while-open");
        AIConstant.closeLog();
        AILog.debug("Switch", "while-closed");

        String console = logged("Switch");
        assertTrue(console.contains("while-open"));
        assertFalse(console.contains("while-closed"));
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("earlier\n"));
        assertTrue(text.contains("while-open"));
        assertFalse(text.contains("while-closed"));

        // The cloud side's switch: its debug lines show only once QuavaDor.openLog has run.
        AppLogger.enabled = false;
        // Logged while AppLogger.enabled is false, so it must be absent; QuavaDor.openLog is then
        // expected to turn that flag on.
        AppLogger.debug("Switch002", "before-open");
        QuavaDor.openLog();
        AppLogger.debug("Switch002", "after-open");
        assertFalse(logged("Switch002").contains("before-open"));
        assertTrue(logged("Switch002").contains("after-open"));
    }

    @Test
    public void uncaughtExceptionLoggerLogsTheCrashStackAtWarnOrErrorLevel() throws Exception {
        // Runs the crash once for each DUMP_CRASH_LOG value; ShadowLog.reset clears the previous
        // round so exactly one entry is counted per round.
        for (boolean dump : new boolean[] {false, true}) {
            ShadowLog.reset();
            EngineConfig.DUMP_CRASH_LOG = dump;
            Thread t = new Thread(() -> {
                throw new IllegalStateException("boom-" + dump);
            });
            // The handler is set on this thread only, so the process-wide default handler is
            // untouched.
            t.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
            t.start();
            // join waits at most 5 s; the handler runs on the dying thread before join returns, so
            // its log entry is already in place.
            t.join(5000);

            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("AIUncaughtExceptionHandler");
            assertEquals(1, items.size());
            // Expected level is Log.ERROR when dump is true and Log.WARN when it is false; the
            // message must carry the exception text and at least one "at " stack frame.
            assertEquals(dump ? Log.ERROR : Log.WARN, items.get(0).type);
            assertTrue(items.get(0).msg.contains("IllegalStateException: boom-" + dump));
            assertTrue(items.get(0).msg.contains("at "));
        }
    }

    @Test
    public void collectionHelpersComputeWhatTheirCommentsSay() {
        // intersection keeping duplicates: min of the two counts
        Collection<Integer> inter = b_2.intersection(Arrays.asList(1, 1, 2), Arrays.asList(1, 2, 2, 3));
        // Compared through count maps so element order does not matter: [1,1,2] and [1,2,2,3]
        // share one 1 and one 2, so the expected map is that of [1,2].
        assertEquals(b_2.getCardinalityMap(Arrays.asList(1, 2)), b_2.getCardinalityMap(inter));
        // occurrence counts, null included
        Map<String, Integer> counts = new HashMap<>();
        counts.put("x", 2);
        counts.put("y", 1);
        counts.put(null, 1);
        // Expected counts for x, null, y, x: x=2, y=1 and null=1.
        assertEquals(counts, b_2.getCardinalityMap(Arrays.asList("x", null, "y", "x")));
        // sub-collection by counts
        assertTrue(b_2.isSubCollection(Arrays.asList(1), Arrays.asList(1, 1)));
        // Two 1s against a single 1 is expected to fail; an empty list against anything is
        // expected to pass.
        assertFalse(b_2.isSubCollection(Arrays.asList(1, 1), Arrays.asList(1, 2)));
        assertTrue(b_2.isSubCollection(new ArrayList<>(), Arrays.asList(1)));
        // addAll from a plain iterable reports whether anything changed
        List<Integer> target = new ArrayList<>(Arrays.asList(1));
        // A lambda Iterable is not a Collection, so this covers plain iterables: 2 and 3 are
        // expected after the existing 1.
        Iterable<Integer> plain = () -> Arrays.asList(2, 3).iterator();
        assertTrue(b_2.addAll(target, plain));
        assertEquals(Arrays.asList(1, 2, 3), target);
        // size of anything countable
        assertEquals(0, b_2.size(null));
        assertEquals(3, b_2.size(new int[3]));
        assertEquals(2, b_2.size(Arrays.asList(5, 6).iterator()));
        assertEquals(3, b_2.size(counts));
        assertEquals(2, b_2.size(new String[2]));
        try {
            b_2.size("text");
            throw new AssertionError("a String has no size");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("java.lang.String"));
        }
    }

    @Test
    public void engineErrorMessagesAreRecognisedAndNetworkErrorsClassified() {
        // Two error shapes, errId at top level and errorId inside result; the third string, with
        // eof and an ordinary result, must not count as an error.
        String top = "{\"errId\":70911,\"error\":\"net down\",\"recordId\":\"r1\"}";
        String nested = "{\"recordId\":\"r2\",\"result\":{\"errorId\":60001,\"error\":\"bad res\"}}";
        assertTrue(JsonUtil.isError(top));
        assertTrue(JsonUtil.isError(nested));
        assertFalse(JsonUtil.isError("{\"eof\":1,\"result\":{\"rec\":\"ok\"}}"));

        // The second argument is the record id matching the JSON; 70911 is expected to be classed
        // as a network error and 60001 not.
        AIError net = new AIError(top, "r1");
        assertEquals(70911, net.getErrId());
        assertEquals("net down", net.getError());
        assertTrue(net.isNetWorkError());
        AIError res = new AIError(nested, "r2");
        assertEquals(60001, res.getErrId());
        assertEquals("bad res", res.getError());
        assertFalse(res.isNetWorkError());
    }
}

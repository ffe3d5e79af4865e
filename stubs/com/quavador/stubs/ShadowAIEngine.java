/*
 * Stand-in for the native engine libraries libaiengine.so and libasr.so, which can't be had here.
 * It is a Robolectric shadow of com.quavador.AIEngine that implements every `native` method in
 * Java (aiengine_*, dds_vad_*, get_recordid, speex_encode_*). It is registered once for all tests
 * in src/test/resources/robolectric.properties (shadows=com.quavador.stubs.ShadowAIEngine).
 *
 * What it computes (nothing is canned; every answer comes from the config, params or audio):
 * - aiengine_new: parses the config JSON (0 when it is not JSON, or when the lua file at luaPath or
 *   a "...BinPath" file of the native section is missing) and returns a new handle.
 * - aiengine_start: writes a new record id into the 64-byte buffer, keeps the callback and reads
 *   request.coreType. Negative for an unknown handle, params that are not JSON, no coreType or a
 *   request.beam below 1 (the decoder cannot search with it).
 *   Callbacks run on one thread per handle, like the library's own thread, in order.
 * - feed: 16-bit mono PCM (params audio.sampleRate, default 16000) cut into 20 ms frames. echo:
 *   16-bit stereo, microphone and reference (the sound the device plays) interleaved; the
 *   reference is taken off the microphone (echo cancelled) and the rest is fed (data2 not read).
 *   A frame is voiced when its level 20*log10(rms) is at least 50 dB; 3 voiced frames start speech,
 *   pauseTime ms of unvoiced frames (config vad.pauseTime, default 300) end it (a "burst").
 *   Other cores, with the config's vad on, send per frame {"volume":dB,"vad_status":0|1|2} (JSON).
 * - Recognition cores (cn.asr.rec, cn.dlg.ita without refText, others): stop sends
 *   {"recordId","eof":1,"result":{"rec","conf","wavetime","sem":{"domain"}}} (cloud configs, i.e.
 *   a "cloud" and no "native" section: "semantics":{"request":{"domain"}}, plus a partial eof 0
 *   result when each burst ends; with env use_frame_split=1 and use_vad_restart not 1, RT mode 1,
 *   the first burst's end sends the eof 1 result instead and ends the session). A cloud session
 *   started while the network state is "NULL" sends no result; after the config's
 *   cloud.serverTimeout seconds (default 60) it fails with {"errId":70911,"error"} (network).
 *   Each burst adds one word: the vocabulary entry at index
 *   (burst length in 100 ms) mod size. Vocabulary: request slotContent/slotName, else the lines
 *   "domain<TAB>phrase" of the native net bin files (the files cn.gram writes have this form), else
 *   the ten digits. conf = 1 - rms(unvoiced)/rms(voiced). env "nbest=N;" adds the next N entries.
 *   A cloud domain comes from env domain="..", else request.res.
 * - Wakeup cores (coreType with "wakeup" or "dnn") send {"volume":dB} per frame, and
 *   {"recordId","eof":0,"result":{"vad_status":1}} at speech start and {..."vad_status":2,
 *   "isLongSpeech":0} at its end (in cn.wakeuprec after a wakeup: 3 and 4). At a burst's end they
 *   send {"recordId","eof":0,"result":{"wakeupWord","wakeupValue":1,"confidence":conf}}; the word
 *   is picked like a rec word from request.words, else from the lines of the wakeup net bin
 *   (cn.dnn: its res bin); conf below request.threshold gives no wakeup. In cn.wakeuprec the burst
 *   after a wakeup gives the rec result above (vocabulary: its cn.asr.rec net bin) with eof 1.
 * - Text cores answer at start: cn.gram writes request.outputPath from request.ebnf, one line
 *   "rule<TAB>phrase" for every phrase each "$rule = ...;" stands for (| ( ) [ ] and $rule
 *   expanded), and answers {"result":{"outputPath"}}; cn.sds answers {"msgID","turn","data"}
 *   (reset makes the turn 1); cn.dlgres sends {"addressBook","count"} as binary chunks, then an
 *   empty chunk; cn.dlg.ita with refText answers {"input","rec","conf":1,"semantics":{"request":
 *   {"domain"}}} (domain from env domain=/dlg_domain=, else request.res).
 * - cn.sent.syn / en.syn: 16 kHz 16-bit mono PCM from refText, one tone per character (200 ms for
 *   Han, 80 ms for others, 150 ms of silence for punctuation, all divided by speechRate), peak
 *   speechVolume% of 0.8 full scale, as 3200-byte binary chunks and then an empty chunk.
 * - cancel drops the session (no callbacks after); delete frees the handle.
 * - aiengine_opt: 10 and 11 (authorisation) always refuse: the reply has no "success". 5 takes the
 *   posted JSON (appended to upload.tmpdir/upload.log when set). 2 keeps the network state, one
 *   for the whole library as the device has one, while the app lives (each test is a new app); an
 *   empty buffer reads it back. Others answer -1.
 * - dds_vad_*: the same energy VAD (pauseTime from the config, then from start params); feed
 *   passes the audio back as type 1 and sends {"status":1} at voice start and {"status":2} after
 *   pauseTime of silence as type 0. get_recordid gives a new id each call.
 * - speex_encode_*: no Java Speex encoder is served on Maven Central, so this codec does NOT
 *   compress: feed hands the PCM on unchanged as the "encoded" frame (speex_run(raw 0 bytes, pcm)).
 */
package com.quavador.stubs;

import com.quavador.AIEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(AIEngine.class)
public class ShadowAIEngine {
	static final int JSON = 1, BIN = 2;
	static final AtomicLong HANDLES = new AtomicLong(0x1000);
	static final Map<Long, Engine> ENGINES = new ConcurrentHashMap<>();
	static final Map<Long, Vad> VADS = new ConcurrentHashMap<>();
	static final Map<Long, Speex> SPEEX = new ConcurrentHashMap<>();
	/** The network state given through aiengine_opt 2, by app: the device has one, so it is library-wide. */
	static final Map<Object, String> NET_STATE = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

	/** Energy VAD over 20 ms frames of 16-bit mono PCM. */
	static class Vad {
		final int frameBytes;
		int pauseMs;
		byte[] rest = new byte[0];
		long frames, voicedRun, silentRun, lastVoiced = -1, burstStart = -1;
		boolean speaking, ended;
		double voicedSq, unvoicedSq;
		long voicedN, unvoicedN;
		final List<Integer> bursts = new ArrayList<>();
		AIEngine.vad_callback cb;

		Vad(int sampleRate, int pauseMs) {
			frameBytes = sampleRate / 50 * 2;
			this.pauseMs = pauseMs;
		}

		/** Calls sink per frame with its level and event: 0 none, 1 speech start, 2 speech end. */
		void feed(byte[] data, int len, FrameSink sink) {
			byte[] buf = new byte[rest.length + len];
			System.arraycopy(rest, 0, buf, 0, rest.length);
			System.arraycopy(data, 0, buf, rest.length, len);
			int off = 0;
			for (; off + frameBytes <= buf.length; off += frameBytes) {
				double sq = 0;
				for (int i = off; i < off + frameBytes; i += 2) {
					int s = (short) ((buf[i] & 0xff) | (buf[i + 1] << 8));
					sq += (double) s * s;
				}
				int n = frameBytes / 2;
				double db = Math.round(200 * Math.log10(Math.max(Math.sqrt(sq / n), 1))) / 10.0;
				boolean voiced = db >= 50;
				int event = 0;
				if (voiced) {
					voicedSq += sq; voicedN += n;
					voicedRun++; silentRun = 0; lastVoiced = frames;
					if (!speaking && voicedRun == 3) {
						speaking = true; burstStart = frames - 2; event = 1;
					}
				} else {
					unvoicedSq += sq; unvoicedN += n;
					voicedRun = 0; silentRun++;
					if (speaking && silentRun * 20 >= pauseMs) {
						event = 2;
						endBurst();
					}
				}
				frames++;
				sink.frame(db, event);
			}
			rest = new byte[buf.length - off];
			System.arraycopy(buf, off, rest, 0, rest.length);
		}

		void endBurst() {
			if (speaking) {
				bursts.add((int) (lastVoiced - burstStart + 1) * 20);
				speaking = false;
			}
		}

		double conf() {
			if (voicedN == 0) return 0;
			double v = Math.sqrt(voicedSq / voicedN), u = unvoicedN == 0 ? 0 : Math.sqrt(unvoicedSq / unvoicedN);
			return Math.round(1000 * Math.max(0, 1 - u / v)) / 1000.0;
		}
	}

	interface FrameSink {
		void frame(double db, int event);
	}

	static final class Engine {
		final JSONObject config;
		final ScheduledThreadPoolExecutor out = new ScheduledThreadPoolExecutor(1, r -> {
			Thread t = new Thread(r, "aiengine-callback");
			t.setDaemon(true);
			return t;
		});
		volatile Session session;
		int turn;

		Engine(JSONObject config) {
			this.config = config;
			out.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		}
	}

	static final class Session {
		final Engine engine;
		final String rid, core;
		final JSONObject params, req;
		final AIEngine.aiengine_callback cb;
		final Vad vad;
		final boolean vadMessages, cloud, offline;
		volatile boolean dropped;
		boolean stopped, woken;
		long bytes;
		int burstsSeen, recFrom;

		Session(Engine e, String rid, JSONObject params, AIEngine.aiengine_callback cb) {
			engine = e;
			this.rid = rid;
			this.params = params;
			this.cb = cb;
			req = params.optJSONObject("request") != null ? params.optJSONObject("request") : new JSONObject();
			core = req.optString("coreType");
			JSONObject vc = e.config.optJSONObject("vad");
			vadMessages = vc != null && vc.optInt("enable") == 1;
			cloud = e.config.has("cloud") && !e.config.has("native");
			offline = cloud && "NULL".equals(NET_STATE.get(RuntimeEnvironment.getApplication()));
			vad = new Vad(rate(params), vc != null ? vc.optInt("pauseTime", 300) : 300);
		}

		void post(int type, byte[] data, long delayMs) {
			engine.out.schedule(() -> {
				if (!dropped) cb.run(rid.getBytes(StandardCharsets.UTF_8), type, data, data.length);
			}, delayMs, TimeUnit.MILLISECONDS);
		}

		void post(int type, byte[] data) {
			post(type, data, 0);
		}

		void json(JSONObject o) {
			post(JSON, o.toString().getBytes(StandardCharsets.UTF_8));
		}

		/** cn.wakeuprec after its wakeup: the speech is recognised. */
		boolean recognizing() {
			return woken && core.equals("cn.wakeuprec");
		}

		JSONObject result(int eof, JSONObject result) throws Exception {
			return new JSONObject().put("recordId", rid).put("eof", eof).put("result", result);
		}
	}

	static int rate(JSONObject params) {
		JSONObject audio = params.optJSONObject("audio");
		return audio != null ? audio.optInt("sampleRate", 16000) : 16000;
	}

	static JSONObject error(String text) {
		return error(70950, text);
	}

	static JSONObject error(int id, String text) {
		try {
			return new JSONObject().put("errId", id).put("error", text);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ------------------------------------------------------------------ aiengine_*

	@Implementation
	protected static long aiengine_new(String config, Object context) {
		JSONObject cfg;
		try {
			cfg = new JSONObject(config);
		} catch (Exception e) {
			return 0;
		}
		String lua = cfg.optString("luaPath");
		if (!lua.isEmpty() && !new File(lua).isFile()) return 0;
		if (!binsExist(cfg.optJSONObject("native"))) return 0;
		long h = HANDLES.incrementAndGet();
		ENGINES.put(h, new Engine(cfg));
		return h;
	}

	static boolean binsExist(JSONObject o) {
		if (o == null) return true;
		for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
			String k = it.next();
			Object v = o.opt(k);
			if (v instanceof JSONObject && !binsExist((JSONObject) v)) return false;
			if (k.endsWith("BinPath") && v instanceof String && !((String) v).isEmpty()
					&& !new File((String) v).isFile()) return false;
		}
		return true;
	}

	@Implementation
	protected static int aiengine_delete(long handle) {
		Engine e = ENGINES.remove(handle);
		if (e == null) return -1;
		if (e.session != null) e.session.dropped = true;
		e.out.shutdown();
		return 0;
	}

	@Implementation
	protected static int aiengine_start(long handle, String config, byte[] id, AIEngine.aiengine_callback callback) {
		Engine e = ENGINES.get(handle);
		if (e == null) return -1;
		JSONObject params;
		try {
			params = new JSONObject(config);
		} catch (Exception ex) {
			return -2;
		}
		String rid = UUID.randomUUID().toString().replace("-", "");
		Session s = new Session(e, rid, params, callback);
		if (s.core.isEmpty()) return -3;
		if (s.req.has("beam") && s.req.optInt("beam") < 1) return -4;
		if (e.session != null) e.session.dropped = true;
		e.session = s;
		java.util.Arrays.fill(id, (byte) 0);
		byte[] r = rid.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(r, 0, id, 0, Math.min(r.length, id.length - 1));
		try {
			if (s.offline) {
				JSONObject cloud = e.config.optJSONObject("cloud");
				s.post(JSON, error(70911, "network unreachable").toString().getBytes(StandardCharsets.UTF_8),
						1000L * (cloud != null ? cloud.optInt("serverTimeout", 60) : 60));
			} else {
				answerText(s);
			}
		} catch (Exception ex) {
			s.json(error(s.core + ": " + ex.getMessage()));
		}
		return 0;
	}

	@Implementation
	protected static int aiengine_feed(long handle, byte[] data, int size) {
		Engine e = ENGINES.get(handle);
		if (e == null || e.session == null || e.session.stopped) return -1;
		try {
			feed(e.session, data, size);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return 0;
	}

	@Implementation
	protected static int aiengine_echo(long handle, byte[] data, byte[] data2, int size, int frameSize) {
		byte[] mono = new byte[size / 4 * 2];
		for (int i = 0; i + 3 < size; i += 4) {
			int v = (short) ((data[i] & 0xff) | (data[i + 1] << 8)) - (short) ((data[i + 2] & 0xff) | (data[i + 3] << 8));
			v = Math.max(-32768, Math.min(32767, v));
			mono[i / 2] = (byte) v;
			mono[i / 2 + 1] = (byte) (v >> 8);
		}
		return aiengine_feed(handle, mono, mono.length);
	}

	@Implementation
	protected static int aiengine_stop(long handle) {
		Engine e = ENGINES.get(handle);
		if (e == null) return -1;
		Session s = e.session;
		if (s == null || s.stopped) return 0;
		s.stopped = true;
		try {
			s.vad.endBurst();
			if (isWakeup(s.core)) {
				if (s.burstsSeen < s.vad.bursts.size()) onBurst(s, true);
			} else if (!isText(s) && !s.offline) {
				s.json(recResult(s, 1));
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return 0;
	}

	@Implementation
	protected static int aiengine_cancel(long handle) {
		Engine e = ENGINES.get(handle);
		if (e == null) return -1;
		if (e.session != null) e.session.dropped = true;
		e.session = null;
		return 0;
	}

	@Implementation
	protected static int aiengine_log(long handle, String lua) {
		return ENGINES.containsKey(handle) ? 0 : -1;
	}

	@Implementation
	protected static int aiengine_opt(long handle, int type, byte[] data, int size) {
		Engine e = ENGINES.get(handle);
		if (e == null) return -1;
		String in = new String(data, 0, Math.min(size, data.length), StandardCharsets.UTF_8).trim();
		switch (type) {
			case 10:
			case 11:
				return reply(data, "{\"error\":\"not authorised: no licence\",\"errId\":70913}");
			case 5:
				try {
					JSONObject log = new JSONObject(in);
					JSONObject up = e.config.optJSONObject("upload");
					if (up != null && !up.optString("tmpdir").isEmpty()) {
						try (Writer w = new FileWriter(new File(up.optString("tmpdir"), "upload.log"), true)) {
							w.write(log + "\n");
						}
					}
					return 0;
				} catch (Exception ex) {
					return -1;
				}
			case 2:
				String net = NET_STATE.get(RuntimeEnvironment.getApplication());
				if (in.isEmpty()) return net == null ? -1 : reply(data, net);
				NET_STATE.put(RuntimeEnvironment.getApplication(), in);
				return 0;
			default:
				return -1;
		}
	}

	static int reply(byte[] data, String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		java.util.Arrays.fill(data, (byte) 0);
		int n = Math.min(b.length, data.length);
		System.arraycopy(b, 0, data, 0, n);
		return n;
	}

	// ------------------------------------------------------------------ sessions

	static boolean isWakeup(String core) {
		return core.contains("wakeup") || core.contains("dnn");
	}

	static boolean isText(Session s) {
		return s.core.equals("cn.gram") || s.core.equals("cn.sds") || s.core.equals("cn.dlgres")
				|| s.core.endsWith("syn") || (s.core.equals("cn.dlg.ita") && s.req.has("refText"));
	}

	static void feed(Session s, byte[] data, int size) throws Exception {
		s.bytes += size;
		s.vad.feed(data, size, (db, event) -> {
			try {
				if (s.stopped) return;
				if (isWakeup(s.core))
					s.json(new JSONObject().put("volume", db));
				else if (s.vadMessages)
					s.json(new JSONObject().put("volume", db).put("vad_status", event == 2 ? 2 : s.vad.speaking ? 1 : 0));
				if (event == 1 && isWakeup(s.core))
					s.json(s.result(0, new JSONObject().put("vad_status", s.recognizing() ? 3 : 1)));
				if (event == 2) onBurst(s, false);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
	}

	/** A burst of speech has ended. */
	static void onBurst(Session s, boolean atStop) throws Exception {
		int ms = s.vad.bursts.get(s.burstsSeen++);
		if (isWakeup(s.core)) {
			s.json(s.result(0, new JSONObject().put("vad_status", s.recognizing() ? 4 : 2).put("isLongSpeech", 0)));
			if (s.recognizing()) {
				s.json(recResult(s, 1));
				s.stopped = true;
				return;
			}
			List<String[]> words = new ArrayList<>();
			JSONArray wa = s.req.optJSONArray("words");
			if (wa != null) for (int i = 0; i < wa.length(); i++) words.add(new String[]{"", wa.optString(i)});
			if (words.isEmpty()) words = lines(wakeupBin(s.engine.config.optJSONObject("native")));
			double conf = s.vad.conf();
			if (words.isEmpty() || conf < s.req.optDouble("threshold", 0)) return;
			s.woken = true;
			s.recFrom = s.burstsSeen;
			s.json(s.result(atStop ? 1 : 0, new JSONObject().put("wakeupWord", words.get(ms / 100 % words.size())[1])
					.put("wakeupValue", 1).put("confidence", conf)));
		} else if (s.cloud && !atStop && !s.offline) {
			Map<String, String> env = env(s.req.optString("env"));
			boolean last = "1".equals(env.get("use_frame_split")) && !"1".equals(env.get("use_vad_restart"));
			s.json(recResult(s, last ? 1 : 0));
			s.stopped = last;
		}
	}

	static String wakeupBin(JSONObject nat) {
		if (nat == null) return null;
		JSONObject w = nat.optJSONObject("cn.wakeup");
		if (w == null && nat.optJSONObject("cn.wakeuprec") != null) w = nat.optJSONObject("cn.wakeuprec").optJSONObject("cn.wakeup");
		if (w != null) return w.optString("netBinPath", null);
		return nat.optJSONObject("cn.dnn") != null ? nat.optJSONObject("cn.dnn").optString("resBinPath", null) : null;
	}

	/** Lines of a text bin: "domain<TAB>phrase" or "phrase"; '#' starts a comment line. */
	static List<String[]> lines(String path) {
		List<String[]> out = new ArrayList<>();
		try {
			if (path == null || !new File(path).isFile()) return out;
			for (String l : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
				if (l.trim().isEmpty() || l.startsWith("#")) continue;
				int t = l.indexOf('\t');
				out.add(t < 0 ? new String[]{"", l.trim()} : new String[]{l.substring(0, t).trim(), l.substring(t + 1).trim()});
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out;
	}

	static List<String[]> vocabulary(Session s) {
		List<String[]> v = new ArrayList<>();
		JSONArray content = s.req.optJSONArray("slotContent"), names = s.req.optJSONArray("slotName");
		if (content != null) {
			for (int i = 0; i < content.length(); i++)
				v.add(new String[]{names != null ? names.optString(Math.min(i, names.length() - 1)) : "", content.optString(i)});
			return v;
		}
		JSONObject nat = s.engine.config.optJSONObject("native");
		JSONObject asr = nat == null ? null : nat.optJSONObject("cn.asr.rec");
		if (asr == null && nat != null && nat.optJSONObject("cn.wakeuprec") != null)
			asr = nat.optJSONObject("cn.wakeuprec").optJSONObject("cn.asr.rec");
		if (asr != null) {
			v.addAll(lines(asr.optString("netBinPath", null)));
			v.addAll(lines(asr.optString("cmdNetBinPath", null)));
		}
		if (v.isEmpty()) for (char c : "零一二三四五六七八九".toCharArray()) v.add(new String[]{"", String.valueOf(c)});
		return v;
	}

	static Map<String, String> env(String env) {
		Map<String, String> m = new java.util.HashMap<>();
		for (String kv : env.split(";")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim().replace("\"", ""));
		}
		return m;
	}

	static JSONObject recResult(Session s, int eof) throws Exception {
		List<String[]> vocab = vocabulary(s);
		StringBuilder rec = new StringBuilder();
		String domain = "";
		int first = -1;
		for (int ms : s.vad.bursts.subList(s.recFrom, s.vad.bursts.size())) {
			int i = ms / 100 % vocab.size();
			if (first < 0) first = i;
			rec.append(rec.length() > 0 ? " " : "").append(vocab.get(i)[1]);
			if (domain.isEmpty()) domain = vocab.get(i)[0];
		}
		Map<String, String> env = env(s.req.optString("env"));
		JSONObject r = new JSONObject().put("rec", rec.toString()).put("conf", s.vad.conf())
				.put("wavetime", s.bytes * 1000 / 2 / rate(s.params));
		if (s.core.startsWith("cn.dlg")) r.put("input", rec.toString());
		if (s.cloud) {
			String d = env.containsKey("domain") ? env.get("domain") : s.req.optString("res");
			r.put("semantics", new JSONObject().put("request", new JSONObject().put("domain", d)));
		} else {
			r.put("sem", new JSONObject().put("domain", domain));
		}
		int nbest = env.containsKey("nbest") ? Integer.parseInt(env.get("nbest")) : 0;
		if (nbest > 0 && first >= 0) {
			JSONArray nb = new JSONArray();
			for (int k = 0; k < Math.min(nbest, vocab.size()); k++)
				nb.put(new JSONObject().put("rec", vocab.get((first + k) % vocab.size())[1])
						.put("conf", Math.round(1000 * s.vad.conf() / (k + 1)) / 1000.0));
			r.put("nbest", nb);
		}
		return s.result(eof, r);
	}

	/** Text cores answer at start. */
	static void answerText(Session s) throws Exception {
		JSONObject q = s.req;
		switch (s.core) {
			case "cn.gram": {
				String ebnf = q.optString("ebnf"), path = q.optString("outputPath");
				if (ebnf.isEmpty() || path.isEmpty()) {
					s.json(error("cn.gram: ebnf and outputPath are needed"));
					return;
				}
				Map<String, String> rules = new java.util.LinkedHashMap<>();
				Matcher m = Pattern.compile("\\$(\\w+)\\s*=([^;]*);").matcher(ebnf);
				while (m.find()) rules.put(m.group(1), m.group(2));
				StringBuilder out = new StringBuilder();
				for (Map.Entry<String, String> r : rules.entrySet())
					for (String p : expand(r.getValue(), rules, 0))
						if (!p.isEmpty()) out.append(r.getKey()).append('\t').append(p).append('\n');
				File f = new File(path);
				if (f.getParentFile() != null) f.getParentFile().mkdirs();
				Files.write(f.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
				s.json(s.result(1, new JSONObject().put("outputPath", path)));
				return;
			}
			case "cn.sds": {
				s.engine.turn = q.optInt("reset") == 1 ? 1 : s.engine.turn + 1;
				s.json(s.result(1, new JSONObject().put("msgID", q.optInt("msgID")).put("turn", s.engine.turn)
						.put("data", q.opt("data") == null ? JSONObject.NULL : q.opt("data"))));
				return;
			}
			case "cn.dlgres": {
				Object book = q.opt("addressBook");
				if (!(book instanceof JSONObject)) {
					s.json(error("cn.dlgres: addressBook is needed"));
					return;
				}
				int count = 0;
				for (java.util.Iterator<String> it = ((JSONObject) book).keys(); it.hasNext(); ) {
					Object v = ((JSONObject) book).opt(it.next());
					count += v instanceof JSONArray ? ((JSONArray) v).length() : 1;
				}
				byte[] all = new JSONObject().put("addressBook", book).put("count", count).toString().getBytes(StandardCharsets.UTF_8);
				chunks(s, all, 256);
				return;
			}
			default:
				if (s.core.equals("cn.dlg.ita") && q.has("refText")) {
					String text = q.optString("refText");
					Map<String, String> env = env(q.optString("env"));
					String d = env.containsKey("domain") ? env.get("domain") : env.containsKey("dlg_domain") ? env.get("dlg_domain") : q.optString("res");
					s.json(s.result(1, new JSONObject().put("input", text).put("rec", text).put("conf", 1.0)
							.put("semantics", new JSONObject().put("request", new JSONObject().put("domain", d)))));
				} else if (s.core.endsWith("syn")) {
					if (q.optString("refText").isEmpty()) {
						s.json(error(s.core + ": refText is needed"));
						return;
					}
					chunks(s, synth(q.optString("refText"), q.optDouble("speechRate", 1), q.optInt("speechVolume", 50)), 3200);
				}
		}
	}

	/** Every phrase a grammar body stands for: "|" alternatives, "(..)" groups, "[..]" options, $rules. */
	static List<String> expand(String body, Map<String, String> rules, int depth) {
		List<String> alts = new ArrayList<>();
		List<String> seq = new ArrayList<>(java.util.Collections.singletonList(""));
		for (int i = 0; i <= body.length(); i++) {
			char c = i < body.length() ? body.charAt(i) : '|';
			List<String> part = null;
			if (c == '|') {
				alts.addAll(seq);
				seq = new ArrayList<>(java.util.Collections.singletonList(""));
				continue;
			} else if (c == '(' || c == '[') {
				int level = 0, j = i;
				for (; j < body.length(); j++) {
					char d = body.charAt(j);
					if (d == '(' || d == '[') level++;
					else if ((d == ')' || d == ']') && --level == 0) break;
				}
				part = expand(body.substring(i + 1, Math.min(j, body.length())), rules, depth + 1);
				if (c == '[') part.add("");
				i = j;
			} else if (c == '$') {
				int j = i + 1;
				while (j < body.length() && Character.isLetterOrDigit(body.charAt(j)) || j < body.length() && body.charAt(j) == '_') j++;
				String rule = rules.get(body.substring(i + 1, j));
				part = rule == null || depth > 8 ? new ArrayList<>() : expand(rule, rules, depth + 1);
				i = j - 1;
			} else if (c == '<') {
				i = Math.max(i, body.indexOf('>', i));
				continue;
			} else if (c != '"' && c != '\\' && c != ')' && c != ']') {
				part = java.util.Collections.singletonList(String.valueOf(c));
			}
			if (part == null) continue;
			List<String> next = new ArrayList<>();
			for (String a : seq) for (String b : part) if (next.size() < 200) next.add(a + b);
			seq = next;
		}
		List<String> out = new ArrayList<>();
		for (String a : alts) {
			String p = a.replaceAll("\\s+", " ").replaceAll("(?<=\\p{IsHan})\\s+(?=\\p{IsHan})", "").trim();
			if (!out.contains(p)) out.add(p);
		}
		return out;
	}

	static void chunks(Session s, byte[] all, int size) {
		for (int off = 0; off < all.length; off += size) {
			byte[] c = new byte[Math.min(size, all.length - off)];
			System.arraycopy(all, off, c, 0, c.length);
			s.post(BIN, c);
		}
		s.post(BIN, new byte[0]);
	}

	/** 16 kHz 16-bit mono PCM: one tone per character, silence for punctuation. */
	static byte[] synth(String text, double speechRate, int volume) {
		double rate = speechRate > 0 ? speechRate : 1;
		double peak = 32767 * 0.8 * Math.max(0, Math.min(100, volume)) / 100.0;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		text.codePoints().forEach(cp -> {
			if (Character.isWhitespace(cp)) return;
			boolean punct = !Character.isLetterOrDigit(cp);
			int n = (int) (16 * (punct ? 150 : Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN ? 200 : 80) / rate);
			double f = 200 + (cp % 40) * 10;
			for (int i = 0; i < n; i++) {
				double fade = Math.min(1, Math.min(i, n - 1 - i) / 80.0);
				int v = punct ? 0 : (int) (peak * fade * Math.sin(2 * Math.PI * f * i / 16000));
				out.write(v & 0xff);
				out.write((v >> 8) & 0xff);
			}
		});
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ dds_vad_*

	@Implementation
	protected static long dds_vad_new(String config, AIEngine.vad_callback callback) {
		JSONObject cfg;
		try {
			cfg = new JSONObject(config);
		} catch (Exception e) {
			return 0;
		}
		if (!binsExist(cfg)) return 0;
		Vad v = new Vad(16000, cfg.optInt("pauseTime", 300));
		v.cb = callback;
		v.ended = true;
		long h = HANDLES.incrementAndGet();
		VADS.put(h, v);
		return h;
	}

	@Implementation
	protected static int dds_vad_start(long handle, String params) {
		Vad old = VADS.get(handle);
		if (old == null) return -1;
		int pause = old.pauseMs;
		try {
			pause = new JSONObject(params).optInt("pauseTime", pause);
		} catch (Exception e) {
			return -2;
		}
		Vad v = new Vad(16000, pause);
		v.cb = old.cb;
		VADS.put(handle, v);
		return 0;
	}

	@Implementation
	protected static int dds_vad_feed(long handle, byte[] data, int len) {
		Vad v = VADS.get(handle);
		if (v == null) return -1;
		if (v.ended) return 0;
		List<Integer> events = new ArrayList<>();
		v.feed(data, len, (db, event) -> {
			if (event != 0 && !v.ended) events.add(event);
			if (event == 2) v.ended = true;
		});
		byte[] copy = new byte[len];
		System.arraycopy(data, 0, copy, 0, len);
		v.cb.run(1, copy, len);
		for (int e : events) {
			byte[] msg = ("{\"status\":" + e + "}").getBytes(StandardCharsets.UTF_8);
			v.cb.run(0, msg, msg.length);
		}
		return 0;
	}

	@Implementation
	protected static int dds_vad_stop(long handle) {
		Vad v = VADS.get(handle);
		if (v == null) return -1;
		v.ended = true;
		return 0;
	}

	@Implementation
	protected static int dds_vad_cancel(long handle) {
		return dds_vad_stop(handle);
	}

	@Implementation
	protected static int dds_vad_delete(long handle) {
		return VADS.remove(handle) == null ? -1 : 0;
	}

	@Implementation
	protected static String get_recordid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// ------------------------------------------------------------------ speex_encode_*

	static final class Speex {
		final AIEngine.speex_callback cb;
		boolean started;

		Speex(AIEngine.speex_callback cb) {
			this.cb = cb;
		}
	}

	@Implementation
	protected static long speex_encode_new(AIEngine.speex_callback callback) {
		long h = HANDLES.incrementAndGet();
		SPEEX.put(h, new Speex(callback));
		return h;
	}

	@Implementation
	protected static int speex_encode_start(long handle, int vadTail, int samplerate, int nchannels, int quality) {
		Speex s = SPEEX.get(handle);
		if (s == null) return -1;
		s.started = true;
		return 0;
	}

	@Implementation
	protected static int speex_encode_feed(long handle, byte[] data, int len) {
		Speex s = SPEEX.get(handle);
		if (s == null || !s.started) return -1;
		byte[] frame = new byte[len];
		System.arraycopy(data, 0, frame, 0, len);
		return s.cb.speex_run(new byte[0], 0, frame, len);
	}

	@Implementation
	protected static int speex_encode_stop(long handle) {
		Speex s = SPEEX.get(handle);
		if (s == null) return -1;
		s.started = false;
		return 0;
	}

	@Implementation
	protected static int speex_encode_delete(long handle) {
		return SPEEX.remove(handle) == null ? -1 : 0;
	}
}

/*
 * Stands in for the fleet server the tablet talks to (api.php, www/unitTest.php,
 * www/getSpeedLimit.php, www/proxyfier.php): a small working replacement on the JDK's HTTP server,
 * plain HTTP on 127.0.0.1. Its data starts from one seed file (stubs/server/seed.json) and it keeps
 * what devices post (logs, passenger logs, positions, event answers), answering later calls
 * from that state. At /ws it answers the websocket handshake and tells each signed-in device with a
 * text frame when an event is queued for it (the JDK's server gives a handler no raw socket, so this
 * reads its private streams: the JVM needs --add-opens jdk.httpserver/sun.net.httpserver=ALL-UNNAMED).
 *
 * Start: java -cp <classes> stubserver.FleetServer [port|0] [seed.json]   (prints "port N")
 * The app reaches it through the "Passio" prefs serverSSL/server = "http://127.0.0.1:N", apilevel "".
 * It also stands in for the passenger display (Nixplay): POST /push-alert, kept as alerts(); the
 * app's setting nixplayIp = "127.0.0.1:N" points there.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import javax.imageio.ImageIO;

public class FleetServer {

	static final String DENIED = "Forbidden";

	private final Map<String, Object> seed;
	private final File seedDir;
	private HttpServer http;
	private ExecutorService pool;

	// state kept from what devices post
	private final Map<String, Integer> deviceIds = new HashMap<>();				// hardware name -> deviceId
	private final Map<Integer, Map<String, Object>> devices = new LinkedHashMap<>();	// deviceId -> {id,name,deviceName,userId}
	private final Map<String, int[]> sessions = new HashMap<>();				// token -> {userId, deviceId}
	private final Map<Integer, Map<String, Object>> state = new LinkedHashMap<>();	// deviceId -> merged status
	private final List<Map<String, Object>> logs = new ArrayList<>();
	private final List<Map<String, Object>> passlogs = new ArrayList<>();
	private final List<Map<String, Object>> alerts = new ArrayList<>();		// what the passenger display got
	private final List<Map<String, Object>> events = new ArrayList<>();
	private final Map<Integer, Map<String, Object>> orders = new LinkedHashMap<>();	// pick-up orders
	private int nextDeviceId = 101, nextEventId = 1;

	public FleetServer(File seedFile) throws IOException {
		seed = Json.obj(Json.parse(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8)));
		seedDir = seedFile.getAbsoluteFile().getParentFile();
	}

	/** Seed from system property fleet.seed, else stubs/server/seed.json under the working folder. */
	public FleetServer() throws IOException {
		this(new File(System.getProperty("fleet.seed", "stubs/server/seed.json")));
	}

	public synchronized int start(int port) throws IOException {
		if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		pool = Executors.newFixedThreadPool(4);
		http.setExecutor(pool);
		http.start();
		return getPort();
	}

	public synchronized void stop() {
		if (http != null) http.stop(0);
		if (pool != null) pool.shutdownNow();
		http = null;
	}

	public synchronized int getPort() {
		return http == null ? -1 : http.getAddress().getPort();
	}

	public static void main(String[] a) throws Exception {
		FleetServer s = a.length > 1 ? new FleetServer(new File(a[1])) : new FleetServer();
		int port = s.start(a.length > 0 ? Integer.parseInt(a[0]) : 0);
		System.out.println("port " + port);
		System.out.flush();
	}

	// ---- accessors for tests ----

	/** Log entries received by saveLog, in order (each with the posting deviceId, "received" and, from the app, "logType" = its logs.type). */
	public synchronized List<Map<String, Object>> logs() { return new ArrayList<>(logs); }

	/** The JSON bodies the passenger display got on POST /push-alert, in order. */
	public synchronized List<Map<String, Object>> alerts() { return new ArrayList<>(alerts); }

	/** Passenger-log rows received by saveLog. */
	public synchronized List<Map<String, Object>> passlogs() { return new ArrayList<>(passlogs); }

	/** Latest known status of a device (merged from its logs and status posts), or null. */
	public synchronized Map<String, Object> deviceState(int deviceId) { return state.containsKey(deviceId) ? new LinkedHashMap<>(state.get(deviceId)) : null; }

	/** All events of a device (with their "done" answers). */
	public synchronized List<Map<String, Object>> events(int deviceId) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> e : events) if (Json.num(e.get("deviceId"), -1) == deviceId) l.add(e);
		return l;
	}

	/**
	 * Queues a dispatch event for a device, as the dispatcher does; eventJson is the event's JSON text
	 * (e.g. {"type":"dialog","text":"hi"}). A pickmeup event with action "assign" also opens the order.
	 */
	public synchronized int queueEvent(int deviceId, String eventJson) {
		Map<String, Object> e = new LinkedHashMap<>();
		int id = nextEventId++;
		e.put("id", id);
		e.put("deviceId", deviceId);
		e.put("created", now());
		e.put("event", eventJson);
		e.put("done", null);
		events.add(e);
		Map<String, Object> ev = Json.obj(Json.parse(eventJson));
		if (ev != null && "pickmeup".equals(ev.get("type")) && "assign".equals(ev.get("action"))) {
			Map<String, Object> o = new LinkedHashMap<>(ev);
			o.put("deviceId", deviceId);
			o.put("state", null);
			orders.put((int) Json.num(ev.get("id"), 0), o);
		}
		OutputStream ws = sockets.get(deviceId);
		byte[] f = ("{\"action\":\"event\",\"id\":" + id + "}").getBytes(StandardCharsets.UTF_8);
		if (ws != null) try { ws.write(new byte[] { (byte) 0x81, (byte) f.length }); ws.write(f); } catch (IOException ex) { sockets.remove(deviceId); }
		return id;
	}

	// ---- HTTP ----

	private void handle(HttpExchange x) throws IOException {
		if (x.getRequestURI().getPath().equals("/ws")) try { webSocket(x); return; } catch (Exception e) { throw new IOException(e); }
		try {
			String path = x.getRequestURI().getPath();
			Map<String, String> q = query(x.getRequestURI().getRawQuery());
			byte[] body = readAll(x.getRequestBody());
			Object res;
			if (path.endsWith("/api.php")) res = api(q, body);
			else if (path.equals("/www/unitTest.php")) res = unitTest(q);
			else if (path.equals("/push-alert")) res = alert(body);
			else if (path.equals("/www/getSpeedLimit.php")) res = speedLimit(q);
			else if (path.equals("/www/proxyfier.php")) res = png(200, 150, new Color(0xe0e0e0), new Color(0xd32f2f));
			else res = null;
			if (res == null) send(x, 404, "text/plain", "false".getBytes(StandardCharsets.UTF_8), null);
			else if (res instanceof byte[]) send(x, 200, "image/png", (byte[]) res, null);
			else if (res instanceof Binary) send(x, 200, ((Binary) res).type, ((Binary) res).bytes, null);
			else if (res instanceof Reply) send(x, 200, "application/json", ((Reply) res).text.getBytes(StandardCharsets.UTF_8), ((Reply) res).cookie);
			else send(x, 200, "application/json", (res instanceof String ? (String) res : Json.write(res)).getBytes(StandardCharsets.UTF_8), null);
		} catch (Exception e) {
			send(x, 500, "text/plain", ("error " + e).getBytes(StandardCharsets.UTF_8), null);
		}
	}

	private static final class Binary {
		final byte[] bytes;
		final String type;
		Binary(byte[] bytes, String type) { this.bytes = bytes; this.type = type; }
	}

	private static final class Reply {
		final String text, cookie;
		Reply(String text, String cookie) { this.text = text; this.cookie = cookie; }
	}

	private static void send(HttpExchange x, int code, String type, byte[] b, String cookie) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		if (cookie != null) x.getResponseHeaders().set("Set-Cookie", cookie);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(b); }
		x.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
		return o.toByteArray();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null) return m;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private synchronized Object api(Map<String, String> q, byte[] raw) throws IOException {
		String action = q.getOrDefault("action", "");
		if (action.equals("login")) {
			Map<String, Object> b = body(raw);
			return b == null ? map("err", "no login data") : login(b);
		}
		if (action.equals("binary") && "passengerType".equals(q.get("type"))) return binary(q);
		int[] ses = sessions.get(q.getOrDefault("accessToken", ""));
		if (ses == null) return DENIED;
		switch (action) {
		case "binary": return binary(q);
		case "saveFile":
			return map("result", "ok", "size", raw.length);
		default:
		}
		Map<String, Object> b = body(raw);
		if (b == null) return "false";
		switch (action) {
		case "get": return get(ses, b);
		case "set": return set(ses, b);
		case "saveLog": return saveLog(ses, b);
		default: return "false";
		}
	}

	private static Map<String, Object> body(byte[] raw) {
		try {
			return Json.obj(Json.parse(new String(raw, StandardCharsets.UTF_8)));
		} catch (RuntimeException e) {
			return null;
		}
	}

	private Object login(Map<String, Object> b) {
		String user = Json.str(b.get("username")), pass = Json.str(b.get("password"));
		for (Object o : list(seed.get("accounts"))) {
			Map<String, Object> a = Json.obj(o);
			if (user != null && pass != null && user.equals(a.get("username")) && pass.equals(a.get("password"))) {
				int userId = (int) Json.num(a.get("userId"), 0);
				String hw = Json.str(b.get("deviceName"));
				if (hw == null) hw = "unknown";
				Integer deviceId = deviceIds.get(hw);
				if (deviceId == null) {
					deviceId = nextDeviceId++;
					deviceIds.put(hw, deviceId);
					devices.put(deviceId, map("id", deviceId, "name", "MDT " + deviceId, "deviceName", hw, "userId", userId));
				}
				status(deviceId).put("firmware", b.get("firmware"));
				String token = UUID.randomUUID().toString().replace("-", "");
				sessions.put(token, new int[] { userId, deviceId });
				return new Reply(Json.write(map("userId", userId, "deviceId", deviceId, "deviceName", devices.get(deviceId).get("name"))),
						"PHPSESSID=" + token + "; path=/");
			}
		}
		return map("err", "wrong username or password");
	}

	private Object get(int[] ses, Map<String, Object> b) {
		String type = Json.str(b.get("type"));
		if ("user".equals(type)) {
			List<Object> child = Json.arr(b.get("child"));
			Map<String, Object> r = new LinkedHashMap<>();
			for (String c : new String[] { "device", "passengerType", "bus", "driver", "route", "stop", "specialAnn", "optionLabel", "incident" }) {
				if (child != null && !child.contains(c)) continue;
				if (c.equals("device")) {
					Map<String, Object> d = new LinkedHashMap<>(devices.get(ses[1]));
					d.remove("userId");
					d.put("options", seed.get("deviceOptions"));
					r.put(c, list(d));
				} else if (c.equals("route")) r.put(c, routes());
				else r.put(c, list(seed.get(c)));
			}
			return r;
		}
		if ("deviceEvent".equals(type)) {
			long deviceId = Json.num(b.get("deviceId"), ses[1]), limit = Json.num(b.get("limit"), 10);
			Map<String, Object> filter = Json.obj(b.get("filter"));
			boolean undone = filter != null && filter.containsKey("done") && filter.get("done") == null;
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> e : events)
				if (Json.num(e.get("deviceId"), -1) == deviceId && (!undone || e.get("done") == null) && l.size() < limit) l.add(e);
			return l;
		}
		if ("card".equals(type)) {
			Map<String, Object> c = Json.obj(seed.get("cards"));
			return c == null ? map("card", list(null)) : c;
		}
		if ("pickmeup".equals(type)) {
			Map<String, Object> o = orders.get((int) Json.num(b.get("id"), 0));
			return o == null ? "false" : pickmeup(o);
		}
		if ("allBuses".equals(type)) return allBuses(ses);
		if ("busBunching".equals(type)) return map("res", busBunching(ses[1]));
		return "false";
	}

	private Object set(int[] ses, Map<String, Object> b) {
		String type = Json.str(b.get("type"));
		long id = Json.num(b.get("id"), -1);
		if ("deviceEvent".equals(type)) {
			for (Map<String, Object> e : events)
				if (Json.num(e.get("id"), -2) == id) {
					e.put("done", b.get("done") == null ? "" : b.get("done"));
					return map("result", "ok");
				}
			return "false";
		}
		if ("pickmeup".equals(type)) {
			Map<String, Object> o = orders.get((int) id);
			if (o == null || Json.num(o.get("deviceId"), -1) != ses[1]) return map("result", "Not dispatched");
			o.put("state", b.get("state"));
			return map("result", "ok");
		}
		return "false";
	}

	private Object saveLog(int[] ses, Map<String, Object> b) {
		int n = 0;
		String received = now();
		Map<String, Object> st = status(ses[1]);
		if (b.get("firmware") != null) st.put("firmware", b.get("firmware"));
		for (Object o : list(b.get("log"))) {
			Map<String, Object> e = Json.obj(o);
			if (e == null) continue;
			e.putIfAbsent("deviceId", ses[1]);
			e.put("received", received);
			logs.add(e);
			merge(st, e);
			n++;
		}
		for (Object o : list(b.get("passlog"))) {
			Map<String, Object> e = Json.obj(o);
			if (e == null) continue;
			e.putIfAbsent("deviceId", ses[1]);
			e.put("received", received);
			passlogs.add(e);
			n++;
		}
		Map<String, Object> s = Json.obj(b.get("status"));
		if (s != null) merge(st, s);
		return map("logLength", n);
	}

	private static void merge(Map<String, Object> st, Map<String, Object> e) {
		for (Map.Entry<String, Object> kv : e.entrySet()) {
			String k = kv.getKey();
			Object v = kv.getValue();
			if (v == null || v instanceof Map || v instanceof List || k.equals("type") || k.equals("logType") || k.equals("id") || k.equals("uid") || k.equals("received")) continue;
			st.put(k, v);
		}
	}

	private Map<String, Object> status(int deviceId) {
		Map<String, Object> s = state.get(deviceId);
		if (s == null) state.put(deviceId, s = new LinkedHashMap<>());
		return s;
	}

	// ---- seed data ----

	/** Routes as the device reads them: nested rows keep routeId, trips carry encoded time points. */
	private List<Object> routes() {
		List<Object> out = list(Json.parse(Json.write(list(seed.get("route")))));
		for (Object ro : out) {
			Map<String, Object> r = Json.obj(ro);
			Object routeId = r.get("id");
			for (String nested : new String[] { "routeStop", "routePoint", "calendar", "routeLedSign", "routeBlock" })
				for (Object no : list(r.get(nested))) Json.obj(no).putIfAbsent("routeId", routeId);
			for (Object bo : list(r.get("routeBlock"))) {
				Map<String, Object> blk = Json.obj(bo);
				for (Object to : list(blk.get("trip"))) {
					Map<String, Object> t = Json.obj(to);
					t.putIfAbsent("routeBlockId", blk.get("id"));
					t.put("timePoint", encodeTimePoints(Json.num(t.get("id"), 0), list(t.remove("timePoints"))));
				}
			}
		}
		return out;
	}

	/**
	 * The trip's time points in the bit format the device decodes: byte 0 = id width W; then, MSB
	 * first, per point: 0+W bits timePointId, 0+W bits tripId, 0+W bits routeStopId, 0+24 bits
	 * HH,MM,SS (or 1 = no time), then 0+skip bit for a skipped stop (or 1 = not skipped).
	 */
	public static String encodeTimePoints(long tripId, List<Object> points) {
		int w = 64 - Long.numberOfLeadingZeros(Math.max(1, tripId));
		for (Object o : points) {
			Map<String, Object> p = Json.obj(o);
			w = Math.max(w, 64 - Long.numberOfLeadingZeros(Math.max(1, Json.num(p.get("id"), 1))));
			w = Math.max(w, 64 - Long.numberOfLeadingZeros(Math.max(1, Json.num(p.get("routeStopId"), 1))));
		}
		StringBuilder bits = new StringBuilder();
		for (Object o : points) {
			Map<String, Object> p = Json.obj(o);
			bits(bits.append('0'), Json.num(p.get("id"), 0), w);
			bits(bits.append('0'), tripId, w);
			bits(bits.append('0'), Json.num(p.get("routeStopId"), 0), w);
			String time = Json.str(p.get("time"));
			if (time == null || time.isEmpty()) bits.append('1');
			else {
				String[] hms = (time + ":0:0").split(":");
				bits(bits.append('0'), (Long.parseLong(hms[0]) << 16) | (Long.parseLong(hms[1]) << 8) | Long.parseLong(hms[2]), 24);
			}
			if (Boolean.TRUE.equals(p.get("skip"))) bits.append("01"); else bits.append('1');
		}
		byte[] b = new byte[1 + (bits.length() + 7) / 8];
		b[0] = (byte) w;
		for (int i = 0; i < bits.length(); i++) if (bits.charAt(i) == '1') b[1 + i / 8] |= (byte) (0x80 >> (i % 8));
		return Base64.getEncoder().encodeToString(b);
	}

	private static void bits(StringBuilder sb, long v, int w) {
		for (int i = w - 1; i >= 0; i--) sb.append(((v >> i) & 1) == 1 ? '1' : '0');
	}

	private Map<String, Object> route(long id) {
		for (Object o : list(seed.get("route"))) if (Json.num(Json.obj(o).get("id"), -1) == id) return Json.obj(o);
		return null;
	}

	private Map<String, Object> routeOfBlock(long blockId) {
		for (Object o : list(seed.get("route")))
			for (Object bo : list(Json.obj(o).get("routeBlock"))) if (Json.num(Json.obj(bo).get("id"), -1) == blockId) return Json.obj(o);
		return null;
	}

	private Map<String, Object> row(String table, long id) {
		for (Object o : list(seed.get(table))) if (Json.num(Json.obj(o).get("id"), -1) == id) return Json.obj(o);
		return null;
	}

	// ---- derived answers ----

	private Map<String, Object> allBuses(int[] ses) {
		List<Object> index = new ArrayList<>();
		Map<String, Object> devs = new LinkedHashMap<>();
		for (Map.Entry<Integer, Map<String, Object>> e : state.entrySet()) {
			Map<String, Object> d = devices.get(e.getKey()), s = e.getValue();
			if (e.getKey() == ses[1] || d == null || Json.num(d.get("userId"), -1) != ses[0] || s.get("latitude") == null || s.get("longitude") == null) continue;
			Map<String, Object> r = routeOfBlock(Json.num(s.get("routeBlockId"), -1));
			Map<String, Object> bus = row("bus", Json.num(s.get("busId"), -1));
			index.add("" + e.getKey());
			devs.put("" + e.getKey(), list(map("latitude", s.get("latitude"), "longitude", s.get("longitude"),
					"calculatedCourse", Json.dbl(s.get("course"), 0), "paxLoad", Json.num(s.get("paxLoad"), 0),
					"totalCap", bus == null ? 0 : Json.num(bus.get("totalCap"), 0), "routeBlockId", Json.num(s.get("routeBlockId"), 0),
					"color", r == null || r.get("color") == null ? "#607d8b" : r.get("color"))));
		}
		return map("index", index, "devices", devs);
	}

	/**
	 * Headway balance of a device on its route, from the positions devices posted: -1..1, 0 when
	 * the buses ahead and behind are equally far, towards 1 when the one ahead is closer.
	 */
	private String busBunching(int deviceId) {
		Map<String, Object> me = state.get(deviceId);
		if (me == null || me.get("latitude") == null) return "no position";
		Map<String, Object> r = routeOfBlock(Json.num(me.get("routeBlockId"), -1));
		if (r == null) return "no route";
		List<double[]> pts = new ArrayList<>();
		for (Object o : sorted(list(r.get("routePoint")))) pts.add(new double[] { Json.dbl(Json.obj(o).get("latitude"), 0), Json.dbl(Json.obj(o).get("longitude"), 0) });
		if (pts.size() < 2) return "no route points";
		double[] cum = new double[pts.size()];
		for (int i = 1; i < pts.size(); i++) cum[i] = cum[i - 1] + meters(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
		double length = cum[cum.length - 1];
		boolean looping = Json.num(r.get("looping"), 0) == 1;
		double mine = along(pts, cum, me), ahead = Double.MAX_VALUE, behind = Double.MAX_VALUE;
		for (Map.Entry<Integer, Map<String, Object>> e : state.entrySet()) {
			Map<String, Object> s = e.getValue();
			if (e.getKey() == deviceId || s.get("latitude") == null || routeOfBlock(Json.num(s.get("routeBlockId"), -1)) != r) continue;
			double d = along(pts, cum, s) - mine;
			if (looping) {
				double a = d >= 0 ? d : d + length;
				ahead = Math.min(ahead, a);
				behind = Math.min(behind, length - a);
			} else if (d >= 0) ahead = Math.min(ahead, d);
			else behind = Math.min(behind, -d);
		}
		if (ahead == Double.MAX_VALUE && behind == Double.MAX_VALUE) return "no other bus";
		if (ahead == Double.MAX_VALUE) return "no bus ahead";
		if (behind == Double.MAX_VALUE) return "no bus behind";
		return "" + (ahead + behind == 0 ? 0f : (float) ((behind - ahead) / (behind + ahead)));
	}

	private static double along(List<double[]> pts, double[] cum, Map<String, Object> s) {
		double lat = Json.dbl(s.get("latitude"), 0), lng = Json.dbl(s.get("longitude"), 0), best = Double.MAX_VALUE;
		int bi = 0;
		for (int i = 0; i < pts.size(); i++) {
			double m = meters(lat, lng, pts.get(i)[0], pts.get(i)[1]);
			if (m < best) { best = m; bi = i; }
		}
		return cum[bi];
	}

	private static List<Object> sorted(List<Object> l) {
		List<Object> c = new ArrayList<>(l);
		c.sort((a, b) -> Long.compare(Json.num(Json.obj(a).get("position"), 0), Json.num(Json.obj(b).get("position"), 0)));
		return c;
	}

	static double meters(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** An order with a straight path from the device's last position to the destination. */
	private Map<String, Object> pickmeup(Map<String, Object> o) {
		double dLat = Json.dbl(o.get("destLat"), 0), dLng = Json.dbl(o.get("destLng"), 0);
		Map<String, Object> s = state.get((int) Json.num(o.get("deviceId"), -1));
		double fLat = s == null ? dLat : Json.dbl(s.get("latitude"), dLat), fLng = s == null ? dLng : Json.dbl(s.get("longitude"), dLng);
		Map<String, Object> step = map("polyline", map("points", polyline(new double[][] { { fLat, fLng }, { dLat, dLng } })),
				"start_location", map("lat", fLat, "lng", fLng), "maneuver", "straight",
				"html_instructions", "Head to <b>" + o.get("address") + "</b>");
		Map<String, Object> leg = map("end_address", o.get("address"), "duration", map("value", Json.num(o.get("duration"), 0)), "steps", list(step));
		Map<String, Object> bounds = map("southwest", map("lat", Math.min(fLat, dLat), "lng", Math.min(fLng, dLng)),
				"northeast", map("lat", Math.max(fLat, dLat), "lng", Math.max(fLng, dLng)));
		return map("id", o.get("id"), "destLat", dLat, "destLng", dLng, "path", map("routes", list(map("bounds", bounds, "legs", list(leg)))));
	}

	/** Encoded polyline (5 decimals, zig-zag, 5-bit chunks + 63), the format the map draws. */
	static String polyline(double[][] pts) {
		StringBuilder b = new StringBuilder();
		long pLat = 0, pLng = 0;
		for (double[] p : pts) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			chunk(b, lat - pLat);
			chunk(b, lng - pLng);
			pLat = lat;
			pLng = lng;
		}
		return b.toString();
	}

	private static void chunk(StringBuilder b, long v) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			b.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		b.append((char) (v + 63));
	}

	private Object binary(Map<String, String> q) throws IOException {
		String type = q.getOrDefault("type", "");
		int w = (int) Math.max(16, Math.min(1024, Json.num(q.get("width"), 120)));
		if (type.equals("user")) return png(w, w / 2, Color.decode(Json.str(seed.getOrDefault("logoColor", "#1565c0"))), null);
		if (type.equals("passengerType")) {
			Map<String, Object> p = row("passengerType", Json.num(q.get("id"), -1));
			if (p == null) return null;
			return png(w, w, Color.decode(Json.str(p.getOrDefault("color", "#607d8b"))), null);
		}
		if (type.equals("firmware")) { // packages the seed lists as "firmware": {"<id>": "<file beside the seed>"}
			Map<String, Object> fw = Json.obj(seed.get("firmware"));
			String f = fw == null ? null : Json.str(fw.get(q.getOrDefault("id", "")));
			return f == null || !new File(seedDir, f).isFile() ? null : new Binary(Files.readAllBytes(new File(seedDir, f).toPath()), "application/vnd.android.package-archive");
		}
		return null;
	}

	private static byte[] png(int w, int h, Color bg, Color dot) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		if (dot != null) {
			g.setColor(dot);
			g.fillOval(w / 2 - 6, h / 2 - 6, 12, 12);
		}
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	// ---- www/ pages ----

	private synchronized Object unitTest(Map<String, String> q) {
		long userId = Json.num(q.get("userId"), -1), deviceId = Json.num(q.get("deviceId"), -1);
		switch (q.getOrDefault("testNo", "")) {
		case "7":
			for (Object o : list(seed.get("accounts"))) if (Json.num(Json.obj(o).get("userId"), -2) == userId) return map("result", "ok");
			return map("result", "error: no user " + userId);
		case "9":
			if (!devices.containsKey((int) deviceId)) return map("result", "error: no device " + deviceId);
			return map("result", "ok", "eventId", queueEvent((int) deviceId, "{\"text\":\"ok\"}"));
		case "10":
			for (Map<String, Object> e : logs)
				if (Json.num(e.get("deviceId"), -2) == deviceId && Json.str(e.get("driverId")) != null && Json.str(e.get("driverId")).equals(q.get("driverId"))) return map("result", "ok");
			return map("result", "not found");
		case "101": {
			// the user's devices' reported positions, in order, each with the status known then
			List<Object> select = new ArrayList<>();
			Map<Long, Map<String, Object>> run = new HashMap<>();
			for (Map<String, Object> e : logs) {
				Map<String, Object> d = devices.get((int) Json.num(e.get("deviceId"), -1));
				if (d == null || Json.num(d.get("userId"), -1) != userId) continue;
				Map<String, Object> s = run.computeIfAbsent(Json.num(e.get("deviceId"), -1), k -> new HashMap<>());
				merge(s, e);
				if (Json.num(e.get("logType"), 0) == 2 && e.get("latitude") != null && e.get("longitude") != null)
					select.add(map("latitude", Json.dbl(s.get("latitude"), 0), "longitude", Json.dbl(s.get("longitude"), 0), "speed", Json.dbl(s.get("speed"), 0),
							"created", Json.str(s.getOrDefault("created", e.get("received"))), "paxLoad", Json.num(s.get("paxLoad"), 0),
							"routeBlockId", Json.num(s.get("routeBlockId"), 0), "outOfService", Json.num(s.get("outOfService"), 0)));
			}
			return map("result", "ok", "select", select);
		}
		default:
			return map("result", "error: unknown test");
		}
	}

	private synchronized Object speedLimit(Map<String, String> q) {
		double lat = Json.dbl(q.get("lat"), 0), lng = Json.dbl(q.get("lng"), 0), best = Double.MAX_VALUE;
		Map<String, Object> hit = null;
		for (Object o : list(seed.get("speedLimit"))) {
			Map<String, Object> s = Json.obj(o);
			double m = meters(lat, lng, Json.dbl(s.get("latitude"), 0), Json.dbl(s.get("longitude"), 0));
			if (m <= Json.dbl(s.get("radius"), 0) && m < best) { best = m; hit = s; }
		}
		return hit == null ? map("L", 0, "N", "") : map("L", Json.num(hit.get("limit"), 0), "N", Json.str(hit.get("name")));
	}

	/** The passenger display: keeps the alert (its message, region, style) it is sent. */
	private synchronized Object alert(byte[] body) {
		alerts.add(Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8))));
		return map("result", "ok");
	}

	// ---- websocket (/ws, RFC 6455) ----

	private final Map<Integer, OutputStream> sockets = new HashMap<>();	// deviceId -> its open websocket

	/** The handshake, then the device's frames: its first text, {"action":"auth","accessToken":…}, names it. */
	private void webSocket(HttpExchange x) throws Exception {
		Object impl = field(x, "impl");
		InputStream in = (InputStream) field(impl, "ris");
		OutputStream out = (OutputStream) field(impl, "ros");
		String accept = Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-1")
				.digest((x.getRequestHeaders().getFirst("Sec-WebSocket-Key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
		// The handshake answers 101 without checking the Upgrade, Connection or
		// Sec-WebSocket-Version request headers, which RFC 6455 has a server check before it
		// switches protocols.
		out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		new Thread(() -> {
			try {
				for (String s; (s = frame(in)) != null;) {
					Map<String, Object> m = body(s.getBytes(StandardCharsets.UTF_8));
					synchronized (this) {
						int[] ses = m == null ? null : sessions.get(Json.str(m.get("accessToken")));
						if (ses != null && "auth".equals(m.get("action"))) sockets.put(ses[1], out);
					}
				}
			} catch (IOException e) {
			}
			synchronized (this) { sockets.values().remove(out); }
			try { out.close(); } catch (IOException e) { }
		}).start();
	}

	private static Object field(Object o, String name) throws ReflectiveOperationException {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A device's frame (masked) as text, or null when the connection ends or closes. */
	private static String frame(InputStream in) throws IOException {
		int op = in.read(), n = in.read();
		// A close frame (opcode 8) ends the read loop with null, but no close frame is sent back
		// as RFC 6455 asks of the side that receives one. Any other opcode, ping included, comes
		// back as text and gets no pong. The FIN bit is not looked at, so each piece of a
		// fragmented message is handled as a separate text.
		if (op < 0 || n < 0 || (op & 0x0f) == 8) return null;
		long len = n & 0x7f;
		if (len >= 126) {
			int k = len == 126 ? 2 : 8;
			len = 0;
			for (int i = 0; i < k; i++) len = len << 8 | in.read();
		}
		// Four mask bytes are always read and applied without checking the frame's mask bit. RFC
		// 6455 has clients mask every frame, and a server close the connection on an unmasked one.
		byte[] mask = in.readNBytes(4), b = in.readNBytes((int) len);
		for (int i = 0; i < b.length; i++) b[i] ^= mask[i % 4];
		return new String(b, StandardCharsets.UTF_8);
	}

	// ---- helpers ----

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	private static List<Object> list(Object o) {
		if (o instanceof List) return Json.arr(o);
		List<Object> l = new ArrayList<>();
		if (o != null) l.add(o);
		return l;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}
}

/*
 * Stand-in for the fleet server's JSON handling (part of the small fleet server that replaces the
 * real one in runs and tests). Plain JDK: objects are LinkedHashMap<String,Object>, arrays are
 * ArrayList<Object>, numbers are Long or Double, JSON null is null.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON text into plain JDK values with a recursive-descent reader made once per parse call,
 * whose position p moves along the string as value picks an object, array, string, literal or
 * number branch from the first character; parse rejects text left after one value. The helpers
 * obj, arr, num and dbl give null or the default on a type mismatch, and str turns any non-null
 * value into text. write recurses over maps and lists, printing whole doubles below 1e15 without a
 * fraction.
 */
public final class Json {

	private final String s;
	private int p;

	private Json(String s) {
		this.s = s;
	}

	/** Parses one JSON value; throws IllegalArgumentException on bad text. */
	public static Object parse(String text) {
		Json j = new Json(text);
		j.ws();
		Object v = j.value();
		j.ws();
		if (j.p != j.s.length()) throw j.err("trailing text");
		return v;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> obj(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : null;
	}

	@SuppressWarnings("unchecked")
	public static List<Object> arr(Object o) {
		return o instanceof List ? (List<Object>) o : null;
	}

	public static String str(Object o) {
		return o == null ? null : String.valueOf(o);
	}

	/** Number or numeric string as long; def when absent or not a number. */
	public static long num(Object o, long def) {
		if (o instanceof Number) return ((Number) o).longValue();
		if (o instanceof String) try { return Long.parseLong(((String) o).trim()); } catch (NumberFormatException e) { }
		return def;
	}

	public static double dbl(Object o, double def) {
		if (o instanceof Number) return ((Number) o).doubleValue();
		if (o instanceof String) try { return Double.parseDouble(((String) o).trim()); } catch (NumberFormatException e) { }
		return def;
	}

	public static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o == null) b.append("null");
		else if (o instanceof String) quote(b, (String) o);
		else if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			if (d == Math.rint(d) && Math.abs(d) < 1e15) b.append((long) d); else b.append(d);
		} else if (o instanceof Number || o instanceof Boolean) b.append(o);
		else if (o instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first) b.append(',');
				first = false;
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object v : (List<?>) o) {
				if (!first) b.append(',');
				first = false;
				write(b, v);
			}
			b.append(']');
		} else quote(b, o.toString());
	}

	private static void quote(StringBuilder b, String v) {
		b.append('"');
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
			}
		}
		b.append('"');
	}

	private IllegalArgumentException err(String m) {
		return new IllegalArgumentException("JSON " + m + " at " + p);
	}

	private void ws() {
		while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
	}

	private Object value() {
		if (p >= s.length()) throw err("end");
		char c = s.charAt(p);
		if (c == '{') {
			p++;
			Map<String, Object> m = new LinkedHashMap<>();
			ws();
			if (s.charAt(p) == '}') { p++; return m; }
			while (true) {
				ws();
				if (s.charAt(p) != '"') throw err("key");
				String k = string();
				ws();
				if (s.charAt(p++) != ':') throw err(":");
				ws();
				m.put(k, value());
				ws();
				char d = s.charAt(p++);
				if (d == '}') return m;
				if (d != ',') throw err(",");
			}
		}
		if (c == '[') {
			p++;
			List<Object> l = new ArrayList<>();
			ws();
			if (s.charAt(p) == ']') { p++; return l; }
			while (true) {
				ws();
				l.add(value());
				ws();
				char d = s.charAt(p++);
				if (d == ']') return l;
				if (d != ',') throw err(",");
			}
		}
		if (c == '"') return string();
		if (s.startsWith("true", p)) { p += 4; return Boolean.TRUE; }
		if (s.startsWith("false", p)) { p += 5; return Boolean.FALSE; }
		if (s.startsWith("null", p)) { p += 4; return null; }
		int st = p;
		while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
		String n = s.substring(st, p);
		if (n.isEmpty()) throw err("value");
		if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) try { return Long.parseLong(n); } catch (NumberFormatException e) { }
		return Double.parseDouble(n);
	}

	private String string() {
		p++;
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(p++);
			if (c == '"') return b.toString();
			if (c == '\\') {
				char e = s.charAt(p++);
				switch (e) {
				case 'n': b.append('\n'); break;
				case 'r': b.append('\r'); break;
				case 't': b.append('\t'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(p, p + 4), 16)); p += 4; break;
				default: b.append(e);
				}
			} else b.append(c);
		}
	}
}

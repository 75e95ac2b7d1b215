// Plain helper for the stand-in servers (not part of the app, not the real servers): the line
// framing the app's gateway clients use (64 spaces + JSON, AES/CBC with a zero IV, Base64 text)
// and a tiny flat JSON reader/writer, so the stand-ins need only the JDK plus the app's
// AesCipher class.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.pelverex.heatapp.comms.AesCipher;

final class Wire {

	/** GatewayClient2.ENCRYPTION_KEY (remote node gateway, TCP 4001). */
	static final byte[] GATEWAY_KEY = "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
	/** NmsConnection.secretKey (NMS protocol, also TCP 4001). */
	static final byte[] NMS_KEY = "REPLACE_WITH_32_BYTE_SECRET_KEY!".getBytes(StandardCharsets.US_ASCII);
	/** TcpConnection.key (voice-assistant registration, TCP 4015). */
	static final byte[] REGISTRATION_KEY = "AES_KEY_PLACEHOLDER_32_BYTES_XXX".getBytes(StandardCharsets.US_ASCII);

	private static final byte[] ZERO_IV = new byte[16];
	private static final String PAD = "                                                                "; // 64 spaces

	private Wire() {
	}

	/** 64 spaces + text, AES/CBC/PKCS5 with a zero IV, then Base64: one line (no line end). */
	static String seal(String text, byte[] key) {
		try {
			byte[] cipher = new AesCipher(ZERO_IV, key).encrypt((PAD + text).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(cipher);
		} catch (Exception e) {
			throw new IllegalStateException("cannot encrypt", e);
		}
	}

	/** The reverse of seal, trimmed; null when the key does not open the line. */
	static String open(String line, byte[] key) {
		try {
			byte[] data = Base64.getMimeDecoder().decode(line);
			if (data.length == 0 || data.length % 16 != 0) {
				return null;
			}
			return new String(new AesCipher(ZERO_IV, key).decrypt(data), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			return null;
		}
	}

	/** open + parse: the JSON object a line carries under this key, or null. */
	static Map<String, Object> openObject(String line, byte[] key) {
		String text = open(line, key);
		if (text == null || !text.startsWith("{")) {
			return null;
		}
		try {
			return parseObject(text);
		} catch (RuntimeException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- JSON

	static String str(Map<String, Object> m, String key) {
		Object v = m.get(key);
		if (v == null) {
			return null;
		}
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) {
			return String.valueOf(((Double) v).longValue());
		}
		return String.valueOf(v);
	}

	static Integer integer(Map<String, Object> m, String key) {
		Object v = m.get(key);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v instanceof String) {
			try {
				return Integer.valueOf(((String) v).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/** Writes key, value, key, value... as one JSON object; null values are left out. */
	static String object(Object... keyValues) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			Object v = keyValues[i + 1];
			if (v == null) {
				continue;
			}
			if (sb.length() > 1) {
				sb.append(',');
			}
			quote(sb, String.valueOf(keyValues[i]));
			sb.append(':');
			if (v instanceof Number || v instanceof Boolean) {
				sb.append(v);
			} else {
				quote(sb, String.valueOf(v));
			}
		}
		return sb.append('}').toString();
	}

	static String object(Map<String, Object> map) {
		List<Object> kv = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			kv.add(e.getKey());
			kv.add(e.getValue());
		}
		return object(kv.toArray());
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	/**
	 * Text after the first value is never checked, so a line such as {"a":1}xyz still parses; a
	 * strict JSON parser would reject the trailing text.
	 */
	static Map<String, Object> parseObject(String text) {
		Parser p = new Parser(text);
		p.skip();
		Object o = p.value();
		if (!(o instanceof Map)) {
			throw new IllegalArgumentException("not an object");
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> m = (Map<String, Object>) o;
		return m;
	}

	private static final class Parser {
		private final String s;
		private int i;

		Parser(String s) {
			this.s = s;
		}

		void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		char peek() {
			if (i >= s.length()) {
				throw new IllegalArgumentException("end of text");
			}
			return s.charAt(i);
		}

		void expect(char c) {
			skip();
			if (peek() != c) {
				throw new IllegalArgumentException("expected " + c + " at " + i);
			}
			i++;
		}

		Object value() {
			skip();
			char c = peek();
			if (c == '{') {
				i++;
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				skip();
				if (peek() == '}') {
					i++;
					return m;
				}
				while (true) {
					skip();
					String key = string();
					expect(':');
					m.put(key, value());
					skip();
					if (peek() == ',') {
						i++;
						continue;
					}
					expect('}');
					return m;
				}
			}
			if (c == '[') {
				i++;
				List<Object> l = new ArrayList<Object>();
				skip();
				if (peek() == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					skip();
					if (peek() == ',') {
						i++;
						continue;
					}
					expect(']');
					return l;
				}
			}
			if (c == '"') {
				return string();
			}
			if (s.startsWith("true", i)) {
				i += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			// The scan takes any run of these characters, so forms that strict JSON forbids are
			// accepted: "+5" becomes the Double 5.0, and "007" becomes the Long 7.
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			if (start == i) {
				throw new IllegalArgumentException("bad value at " + i);
			}
			String num = s.substring(start, i);
			if (num.matches("-?\\d{1,18}")) {
				return Long.valueOf(num);
			}
			return Double.valueOf(num);
		}

		String string() {
			if (peek() != '"') {
				throw new IllegalArgumentException("expected string at " + i);
			}
			i++;
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = peek();
				i++;
				if (c == '"') {
					return sb.toString();
				}
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				char e = peek();
				i++;
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
					break;
				default: sb.append(e);
				}
			}
		}
	}
}

package common.codec.text;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/** Turns cipher bytes into one line of text (Base64) for the gateway protocols, and back. */
public final class TextCodec {

	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private TextCodec() {
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** Skips what is not Base64 (line ends). */
	public static byte[] decode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bits = 0;
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			int value = ALPHABET.indexOf(text.charAt(i));
			if (value < 0) {
				continue;
			}
			bits = (bits << 6) | value;
			count += 6;
			if (count >= 8) {
				count -= 8;
				out.write((bits >> count) & 0xFF);
			}
		}
		return out.toByteArray();
	}
}

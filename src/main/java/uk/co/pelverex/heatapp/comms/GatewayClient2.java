/*
 * Sends a command to a remote gateway over TCP and returns its parsed reply, or null on any
 * failure. The command is wrapped in a NodeJsGwRequest, prefixed with spaces, encrypted with
 * AesCipher and Base64-encoded into one text line; each reply line goes back through Base64
 * decoding, decryption and trimming into NodeJsGwResponse. send opens a fresh socket for each
 * call, resends the same encrypted line in a polling loop, and uses the last reply type to decide
 * when to restart the poll count. setAddress only affects later send calls.
 */
package uk.co.pelverex.heatapp.comms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import uk.co.pelverex.heatapp.comms.NodeJsGwResponseMessage.NodeJsResponseType;

public class GatewayClient2
{
	/**
	 * Static, so every instance hands the same key and IV to its own AesCipher.
	 */
	private static final byte[] ENCRYPTION_KEY = "12345678901234567890123456789012".getBytes();
	private static final byte[] IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private String deviceId;
	private AesCipher cipher;
	private InetAddress address;
	private int port;

	public GatewayClient2(String deviceId, String host, int port) throws UnknownHostException {
		this(deviceId, InetAddress.getByName(host), port);
	}

	/**
	 * Takes an already resolved address, so no host lookup happens here.
	 */
	protected GatewayClient2(String deviceId, InetAddress address, int port) {
		this.cipher = new AesCipher(IV, ENCRYPTION_KEY);
		this.deviceId = deviceId;
		this.address = address;
		this.port = port;
	}

	private String encodeRequest(String command) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return this.encrypt((new NodeJsGwRequest(this.deviceId, command, "Clave1")).toString());
	}

	/**
	 * trim strips leading and trailing whitespace, which removes a space prefix like the one
	 * encrypt adds.
	 */
	private String decrypt(String input) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] decryptedBytes = this.cipher.decrypt(Base64.decodeBase64(input));
		String decrypted = new String(decryptedBytes, "UTF-8");
		return decrypted.trim();
	}

	private String encrypt(String input) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// The request is prefixed with 64 spaces before encryption.
		String encrypttext = "                                                                " + input;
		return Base64.encodeBase64String(this.cipher.encrypt(encrypttext.getBytes()));
	}

	/**
	 * Makes one round trip. A read timeout (1000 ms, set in send), a decrypt or parse error, or
	 * end of stream all become null, which send counts as a missed reply.
	 */
	private NodeJsGwResponse exchange(String request, PrintWriter writer, BufferedReader reader) {
		try {
			writer.println(request);
			writer.flush();
			String line = reader.readLine();
			if (line == null) {
				return null;
			} else {
				return NodeJsGwResponse.fromJson(this.decrypt(line));
			}
		} catch (Exception e) {
			return null;
		}
	}

	public NodeJsGwResponse send(String request) {
		NodeJsResponseType lastReplyType = NodeJsResponseType.DELIVERED;

		String encodedRequest;
		try {
			encodedRequest = this.encodeRequest(request);
		} catch (Exception e) {
			return null;
		}

		int connectRetry = 0;
		Socket socket = null;

		// Each connect attempt waits up to 1000 ms, with a 50 ms pause between attempts; the tenth
		// failure returns null. An unreachable gateway costs up to about 10×1000 + 9×50 ms.
		while (connectRetry < 10) {
			++connectRetry;

			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(this.address, this.port), 1000);
				socket.setSoTimeout(1000); // read timeout in ms
				break;
			} catch (Exception e) {
				if (connectRetry == 10) {
					return null;
				}

				try {
					Thread.sleep(50L);
				} catch (Exception ignored) {
				}
			}
		}

		PrintWriter out = null;
		BufferedReader in = null;

		try {
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			// retryCount caps polling at 285 rounds. busyRetry counts consecutive null replies:
			// the fourth sets retryCount to 285, the increment at the loop's end makes it 286, and
			// the loop exits with null.
			int retryCount = 1;
			int busyRetry = 0;

			// Keep polling the gateway until it reports a final result or the attempts run out
			while (retryCount <= 285) {
				NodeJsGwResponse reply = this.exchange(encodedRequest, out, in);
				if (reply == null) {
					if (++busyRetry > 3) {
						retryCount = 285;
					}
				} else {
					switch (reply.getResponseType()) {
						case BUSY1:
							// A BUSY1 that follows a type other than BUSY1 or DELIVERED restarts
							// the poll count and records DELIVERED rather than BUSY1.
							if (lastReplyType != NodeJsResponseType.BUSY1 && lastReplyType != NodeJsResponseType.DELIVERED) {
								lastReplyType = NodeJsResponseType.DELIVERED;
								retryCount = 0;
								busyRetry = 0;
							} else {
								lastReplyType = NodeJsResponseType.BUSY1;
								busyRetry = 0;
							}
							break;
						case BUSY2:
							// Each change of phase restarts retryCount, so every phase gets up to
							// 285 fresh polls.
							if (lastReplyType != NodeJsResponseType.BUSY2) {
								retryCount = 0;
							}

							lastReplyType = NodeJsResponseType.BUSY2;
							busyRetry = 0;
							break;
						case DELIVERED:
							if (lastReplyType != NodeJsResponseType.DELIVERED) {
								retryCount = 0;
							}

							lastReplyType = NodeJsResponseType.DELIVERED;
							busyRetry = 0;
							break;
						case RETURN:
							// A RETURN is accepted only when its sn equals the plain, unencrypted
							// request; any other RETURN keeps the loop polling.
							if (reply.getSn().equals(request)) {
								return reply;
							}

							busyRetry = 0;
							break;
						case TIMEOUT:
							return null;
						default:
							return reply;
					}
				}

				try {
					Thread.sleep(80L);
				} catch (InterruptedException ignored) {
				}

				// Each poll pauses 80 ms plus 150 ms for a request that contains "OPH" and is
				// longer than 10 characters, or plus 20 ms otherwise. That makes 230 versus 100 ms
				// per poll, so 285 polls take about 65.5 s versus 28.5 s before any read time.
				if (request.contains("OPH") && request.length() > 10) {
					try {
						Thread.sleep(150L);
					} catch (InterruptedException ignored) {
					}
				} else {
					try {
						Thread.sleep(20L);
					} catch (InterruptedException ignored) {
					}
				}

				++retryCount;
			}

			return null;
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every exit, including the returns inside the loop, so the writer, reader and
			// socket are always released.
			if (out != null) {
				out.close();
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}

			if (socket != null && !socket.isClosed()) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only later send calls see the new address, since each call opens its own socket.
	 */
	public void setAddress(InetAddress address) {
		this.address = address;
	}
}

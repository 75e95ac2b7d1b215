/*
 * Sends one request per socket. It connects, sets a one-second read timeout, prefixes the message
 * with spaces, AES-encrypts and Base64-encodes it, and writes it as a line. It reads one line
 * back, decodes and decrypts it, trims it, cuts it after the first '}' and parses it into a
 * ReplyHeader. Up to three attempts are made on the same socket, and any failure gives null.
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

public class TcpConnection {
	
    /**
     * Both arrays are static, so every TcpConnection encrypts with the same key and IV, and the
     * peer must use the same bytes.
     */
    private static final byte[] key = "AES_KEY_PLACEHOLDER_32_BYTES_XXX".getBytes();
	private static final byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	

	private AesCipher cipher = new AesCipher(iv, key);
    private InetAddress address = null;
    private int	port = -1;



	/**
	 * Resolves the host straight away, so an unknown name throws here rather than in send.
	 */
	protected TcpConnection(String address, int port) throws UnknownHostException {
		this(InetAddress.getByName(address), port);
	}
	
	protected TcpConnection(InetAddress address, int port) {
		
        this.address = address;
        this.port = port; 


    }
	
	private String encrypt(String data) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return padAndEncrypt(data);
	}
	
	private String decrypt(String data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// trim removes the leading spaces added by padAndEncrypt, along with any trailing
		// whitespace.
		byte[] byteData = org.apache.commons.codec.binary.Base64.decodeBase64(data);
	    byte[] decryptedData = cipher.decrypt(byteData);
	    return new String(decryptedData, "UTF-8").trim();
	}
	
	private String padAndEncrypt(String data) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The spaces make every plaintext longer; getBytes uses the platform default charset,
        // while decrypt reads the reply as UTF-8.
        final String padding = "                                                                "; // leading spaces sent before the message
        data = padding + data;
	    byte[] encryptedData = cipher.encrypt(data.getBytes());
	    return org.apache.commons.codec.binary.Base64.encodeBase64String(encryptedData);
	}
	
	private ReplyHeader exchange(String message, PrintWriter out, final BufferedReader in) {
		try {

            // The PrintWriter flushes on println, so the request is sent before readLine blocks.
            out.println(encrypt(message));
		    // Returns null at end of stream; a read that waits longer than the one-second timeout
		    // throws, and the catch below turns that into null, which triggers a retry.
		    String dataString = in.readLine();
			if (dataString == null) {
				return null;
			}
			
		    dataString = decrypt(dataString);
		    // Keeps the text up to the first '}', so only a flat JSON object survives whole;
		    // trailing bytes after it are dropped.
		    int index = dataString.indexOf('}');
		    if (index < 0) {
		    	return null;
		    }
		    
		    dataString = dataString.substring(0, index + 1);
		    ReplyHeader reply = ReplyHeader.parse(dataString);
		    return reply;
			
		} catch (Exception e) {
			return null;
		}
	}
	
	protected ReplyHeader send(String requestString) {

			PrintWriter out = null;
			Socket clientSocket = null;
			BufferedReader in = null;
	
			try {
				clientSocket = new Socket();
				clientSocket.connect(new InetSocketAddress(this.address, this.port));
				// The timeout applies only to reads; the connect call above has no timeout
				// argument.
				clientSocket.setSoTimeout(1000); // read timeout in ms
				out = new PrintWriter(clientSocket.getOutputStream(), true);
		        in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

	            int count=1; 
	            
	            // up to 3 attempts, 1 s apart
	            while(count <=3){
			  	    // Each attempt sends the request again on the same open socket.
			  	    ReplyHeader reply = exchange(requestString, out, in);
					if (reply != null) {
						return reply;
					}
			        try {
			            Thread.sleep(1000);
			        } catch (InterruptedException e) {

			        }
			        count++;
	            }
	            
	            // Reached after three failed attempts, which in the worst case takes about 6 s:
	            // three one-second read timeouts plus three one-second sleeps.
	            return null;
			} catch  (Exception e) {
				return null;
			} finally {

				// Runs on every exit path, including the early returns, so the streams and socket
				// are closed each time.
				if (out != null) {out.close(); }
		        if (in != null) { try {in.close(); } catch (IOException e) {}}
				if (clientSocket != null && !clientSocket.isClosed()) {try {clientSocket.close();} catch (IOException e) {e.printStackTrace();} }
				
			}
	}	

}

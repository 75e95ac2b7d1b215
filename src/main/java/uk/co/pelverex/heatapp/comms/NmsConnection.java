/*
 * Sends one encrypted command per call to a fixed server over TCP and returns the parsed reply.
 * sendCommand encrypts the request once, tries up to five times to connect, and sends the same
 * line up to three times on that socket. It then maps the reply type to either the reply or null.
 * Outgoing text is space-prefixed, encrypted with the static key and iv shared by every instance,
 * and Base64-encoded; replies go through the reverse steps before JSON parsing.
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

public class NmsConnection {
    private static final byte[] secretKey = "REPLACE_WITH_32_BYTE_SECRET_KEY!".getBytes();
    private static final byte[] iv = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

    private AesCipher aes;
    private InetAddress addr = null;
    private int port = -1;

    private String username;

    protected NmsConnection(String authId, String host, int port) throws UnknownHostException {
        // The host is resolved once, here. UnknownHostException reaches the caller, not
        // sendCommand.
        this(authId, InetAddress.getByName(host), port);
    }

    private String encryptNmsRequest(String command, String deviceId) throws InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String password = "NMS_PASS_PLACEHOLDER";
        // Combines the username stored by the constructor with the command, device ID and a fixed
        // password. The request's toString text is what gets encrypted.
        NMS_Request nmsRequest = new NMS_Request(username, command, deviceId, password);
        return encryptMessage(nmsRequest.toString());
    }

    private String decryptNmsResponse(String command) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Reverses encryptMessage: Base64-decode, decrypt, read as UTF-8, then trim surrounding
        // whitespace before the text reaches the JSON parser.
        byte[] decodedCommand = org.apache.commons.codec.binary.Base64.decodeBase64(command);

        byte[] decryptedResponse = aes.decrypt(decodedCommand);
        return new String(decryptedResponse, "UTF-8").trim();
    }

    private String encryptMessage(String plainTextMsg) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Prefix the message with a block of spaces before encrypting it.
        String prefixSpace = "                                                                ";
        final String newPlainTextMsg = prefixSpace + plainTextMsg;

        // getBytes() without an argument uses the platform default charset.
        final byte[] msgBytes = newPlainTextMsg.getBytes();
        byte[] encryptedCommand = aes.encrypt(msgBytes);
        // Base64 keeps the ciphertext as printable text, so it can go out as one line through
        // println and come back through readLine.
        return org.apache.commons.codec.binary.Base64.encodeBase64String(encryptedCommand);
    }

    private NMS_Response transmitAndReceive(String msg, PrintWriter out, BufferedReader in) {
        try {
            //send to server
            out.println(msg);
            out.flush();
            //Wait for and get reply
            String input = in.readLine();

            // A null line means the server closed the stream.
            if (input == null)
                return null;

            input = decryptNmsResponse(input);
            // Any decrypt or parse failure also ends in null, which sendCommand counts as a failed
            // attempt.
            return NMS_Response.fromJson(input);
        } catch (Exception ex) {
            // if something goes wrong, try again.
            return null;
        }
    }

    /**
     * Send a command for the given device to the server and return the response.
     *
     * @param command The command to send to the server.
     * @param deviceID The ID of the device to send the command for.
     * @return The servers response to the command.
     */
    protected NMS_Response sendCommand(String command, String deviceID) {
        String msg;

        try {
            // Encrypting before connecting means every resend carries the same ciphertext. If
            // encryption fails, the method returns null without touching the network.
            msg = encryptNmsRequest(command, deviceID);
        } catch (Exception ex) {
            return null;
        }

        int pingInc = 0;
        boolean connectionEstablished = false;

        Socket clientSocket = null;

        // pingInc is checked and then increased, so the loop body runs at most five times. Each
        // connect may wait 1000 ms, with a 50 ms pause between attempts but none after the fifth.
        // The worst case is about 5 × 1000 + 4 × 50 = 5200 ms.
        while (pingInc++ < 5) {
            clientSocket = new Socket();
            try {
                clientSocket.connect(new InetSocketAddress(addr, port), 1000);
                clientSocket.setSoTimeout(5000); // read timeout in ms
                connectionEstablished = true;
                break; // Only if the server is reachable we quit it
            } catch (Exception connectEx) {
                if (pingInc < 5) {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        if (!connectionEstablished) {
            //If the server is not reachable then give up.
            return null;
        }

        PrintWriter out = null;
        BufferedReader in = null;

        try {
            out = new PrintWriter(clientSocket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

            int attempts = 0;
            // Up to three sends on the same socket, with a 1000 ms pause after each null reply. If
            // all three are null, the loop ends and the method reaches the final return null.
            while (++attempts <= 3) {
                NMS_Response feedback = transmitAndReceive(msg, out, in);

                if (feedback == null) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }

                // AAT_FULL, ERROR and UNKNOWN give the caller null, the same as no reply. Every
                // other type, including AAT_ERROR, NODATA and any constant not listed, returns the
                // reply.
                switch (feedback.getResponseType()) {
                    case AAT_FULL:
                    case ERROR:
                    case UNKNOWN:
                        return null;
                    case AAT_OK:
                    case GSAOK:
                    case AAT_ERROR:
                    case AAT_DEL:
                    case GSAEMPTY:
                    case IPOK:
                    case NODATA:
                    default:
                        return feedback;
                }
            }
        } catch (Exception ex) {
            //In case of a exception safely terminate the connection
        } finally {
            //If the previous actions already opened out and in -> make sure to close!
            if (out != null) {
                out.close();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }

            // isClosed guards against a second close, because closing the writer or reader can
            // already close the socket.
            if (clientSocket != null && !clientSocket.isClosed()) {
                try {
                    //Shutdown the connection!
                    clientSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached after three null replies, or when opening the streams throws.
        return null;
    }

    protected NmsConnection(String authId, InetAddress serverHost, int serverPort) {
        this.username = authId;
        this.addr = serverHost;
        this.port = serverPort;
        // Every instance builds its cipher from the same static iv and secretKey.
        this.aes = new AesCipher(iv, secretKey);
    }
}

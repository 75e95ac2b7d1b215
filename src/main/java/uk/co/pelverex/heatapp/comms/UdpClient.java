/*
 * Sends text requests to a device, either as UDP datagrams to the stored address and port or, in
 * GATEWAY_NODE_JS mode, through a GatewayClient2 whose reply's rc string is returned. Both
 * constructors build the gateway client from ServerConfig's host and port. queryWithRetries and
 * sendCommand check the mode first; otherwise each opens its own DatagramSocket and closes it
 * before returning. sendNoReply sends one datagram and reads nothing. configure and selectGateway
 * change the address, port and mode between calls, and selectGateway also rewrites the static
 * ServerConfig.serverHost.
 */
package uk.co.pelverex.heatapp.comms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpClient {
    private InetAddress address;
    private int port;
    private ConnectionType mode;
    /**
     * Stays null if a constructor cannot resolve the ServerConfig host.
     */
    private GatewayClient2 gateway;

    public static enum ConnectionType {
        LAN,
        REMOTE,
        GATEWAY_NODE_JS
    }

    /**
     * A missing gateway reply becomes null; otherwise the reply's rc field is returned.
     */
    private String sendViaGateway(String request) {
        NodeJsGwResponse response = this.gateway.send(request);
        return response != null ? response.getRc() : null;
    }

    /**
     * Drops the last byte of each datagram, so a 5-byte datagram yields its first 4 characters. An
     * empty datagram gives a length of -1, which throws, and callers handle that like a lost
     * reply.
     */
    private static String receive(DatagramSocket socket) throws IOException {
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength() - 1);
    }

    /**
     * Uses the address and port fields as they are at call time.
     */
    private void send(DatagramSocket socket, String message) throws IOException {
        byte[] buffer = message.getBytes();
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length, this.address, this.port);
        socket.send(packet);
    }

    private void setAddress(InetAddress address) {
        this.address = address;
    }

    private void setMode(ConnectionType mode) {
        this.mode = mode;
    }

    private void setPort(int port) {
        this.port = port;
    }

    /**
     * Neither constructor stores timeout. This one leaves address and port unset until configure
     * or selectGateway runs.
     */
    public UdpClient(String deviceId, int timeout) {
        this.mode = UdpClient.ConnectionType.LAN;
        this.gateway = null;

        try {
            this.gateway = new GatewayClient2(deviceId, ServerConfig.serverHost, ServerConfig.serverPort);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public UdpClient(String deviceId, int timeout, int port, String address, ConnectionType mode) throws UnknownHostException {
        this.mode = UdpClient.ConnectionType.LAN;
        this.gateway = null;
        this.setAddress(InetAddress.getByName(address));
        this.setPort(port);
        this.setMode(mode);

        try {
            this.gateway = new GatewayClient2(deviceId, ServerConfig.serverHost, ServerConfig.serverPort);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

    }


    public String getAddress() {
        return this.address.getHostAddress();
    }

    public ConnectionType getMode() {
        return this.mode;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * Allows 5 attempts, each waiting up to 5000 ms for a reply.
     */
    public String query(String request) {
        return this.queryWithRetries(request, 5, 5000);
    }

    /**
     * Sends the request and waits for a reply, resending on a timeout or a reply that starts with
     * "OPER" or "ER". In gateway mode the datagram socket is closed unused and the gateway answers
     * instead.
     */
    public String queryWithRetries(String request, int retries, int timeout) {
        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket();
        } catch (SocketException e2) {
            e2.printStackTrace();
            return null;
        }

        String reply = "";
        if (mode == ConnectionType.GATEWAY_NODE_JS) {
            try {
                socket.close();
            } catch (Exception ignore) {
            }
            return sendViaGateway(request);
        }

        try {
            // A 1 ms timeout lets the drain loop below end almost as soon as no queued datagram is
            // left.
            socket.setSoTimeout(1);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        byte[] ignoredBuffer = new byte[1024];
        DatagramPacket ignorePacket = new DatagramPacket( ignoredBuffer, 1024);

        // Drain any stale datagrams until the short receive timeout hits
        try {
            while (true) {
                socket.receive(ignorePacket);
                reply = new String( ignorePacket.getData(), 0, ignorePacket.getLength() - 1);
            }
        } catch (Exception ignore) {
        }

        try {
            socket.setSoTimeout(timeout);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        boolean exit = false;

        // i is incremented before each send. With retries 5, attempts 1–4 resend after an "OPER"
        // or "ER" reply; attempt 5 returns whatever arrives, or null if it times out.
        for(int i = 0; i <= retries && !exit; ) {
            ++i;
            try {
                this.send(socket, request);
                reply = receive(socket);
                if ((reply.startsWith("OPER") || reply.startsWith("ER")) && i < retries) {
                    continue;
                }

                exit = true;
            } catch (Exception e2) {
                // After the first failure the read timeout becomes 5000 ms, whatever timeout was
                // passed in.
                if (i == 1) {
                    try {
                        socket.setSoTimeout(5000);
                    } catch (SocketException e3) {
                        e3.printStackTrace();
                        reply = null;
                    }
                }

                if (i == retries) {
                    exit = true;
                    reply = null;
                }
            }
        }

        try {
            socket.close();
        } catch (Exception ignore) {
        }

        return reply;
    }
    /**
     * Sends a command through a small recovery exchange. If the first reply is lost, the client
     * sends "OPRR/", then "OPRS/", and maps the outcome to "OPOK", "OPER" or null. Gateway mode
     * bypasses this and goes through sendViaGateway.
     */
    public String sendCommand(String request, int retries, int timeout) {
        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }

        if (this.mode == ConnectionType.GATEWAY_NODE_JS) {
            try {
                socket.close();
            } catch (Exception e2) {}
            return sendViaGateway(request);
        }

        try {
            socket.setSoTimeout(timeout);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        String reply = "";
        String currentRequest = request;
        int stage = 0;
        boolean exit = false;

        for(int i = 1; i <= retries && !exit; ) {
            try {
                this.send(socket, currentRequest);
                reply = receive(socket);
                // In stage 0 the reply to the original request is returned unchanged.
                if (stage == 0) {
                    stage = 0;
                    currentRequest = request;
                    exit = true;
                } else if (stage == 1) {
                    // In stage 1 the reply to "OPRR/" is checked. If it echoes the request, the
                    // client moves on to sending "OPRS/". A reply containing "OPOK" or "OPER" is
                    // returned as exactly that word.
                    if (reply.contains(request)) {
                        stage = 2;
                        currentRequest = "OPRS/";
                        ++i;
                        continue;
                    }

                    if (reply.contains("OPOK") || reply.contains("OPER")) {
                        if (reply.contains("OPOK")) {
                            stage = 0;
                            reply = "OPOK";
                            exit = true;
                            continue;
                        }

                        stage = 0;
                        reply = "OPER";
                        exit = true;
                        continue;
                    }

                    // A reply in stage 1 that matches none of these resends the original request
                    // from stage 0.
                    ++i;
                    stage = 0;
                    currentRequest = request;
                } else if (stage == 2) {
                    // In stage 2 only a reply containing "OPRSOPOK" counts as "OPOK"; anything
                    // else returns "OPER".
                    if (reply.contains("OPRSOPOK")) {
                        stage = 0;
                        reply = "OPOK";
                        exit = true;
                        continue;
                    }

                    stage = 0;
                    reply = "OPER";
                    exit = true;
                }
            } catch (Exception e2) {
                // A failure on attempt 1 or in stage 2 enters stage 1, cuts the timeout to 500 ms
                // and sends "OPRR/". For example, with retries 3: a timeout on attempt 1, then an
                // echo of the request, then "OPRSOPOK" returns "OPOK". A failure when i equals
                // retries returns null.
                if (i == 1 || stage == 2) {
                    stage = 1;
                }

                try {
                    socket.setSoTimeout(500);
                    if (i != retries) {
                        currentRequest = "OPRR/";
                        ++i;
                        continue;
                    }

                    exit = true;
                    reply = null;
                } catch (SocketException e3) {
                    e3.printStackTrace();
                    exit = true;
                    reply = null;
                }
            }
        }

        try {
            socket.close();
        } catch (Exception e2) {
        }

        return reply;
    }

    /**
     * A SocketException is printed and swallowed, while other IOExceptions from send propagate.
     * The socket is closed either way.
     */
    public void sendNoReply(String request) throws IOException {
        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket();
            byte[] buffer = request.getBytes();
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, this.address, this.port);
            socket.send(packet);
        } catch (SocketException e) {
            e.printStackTrace();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * newIp is resolved first, so a failed lookup leaves the address, port and mode unchanged.
     */
    public void configure(String newIp, int newPort, UdpClient.ConnectionType newMode) throws UnknownHostException {
        this.setAddress(InetAddress.getByName(newIp));
        this.setPort(newPort);
        this.setMode(newMode);
    }

    /**
     * Picks a gateway host by newPortNumber, with values 2 to 5 each mapped to a host and any
     * other value using the default. It writes the host into the static ServerConfig.serverHost,
     * so every GatewayClient2 built afterwards uses it too.
     */
    public void selectGateway(int newPortNumber) {
        switch(newPortNumber) {
            case 2:
                ServerConfig.serverHost = "203.0.113.5";
                break;
            case 3:
                ServerConfig.serverHost = "203.0.113.4";
                break;
            case 4:
                ServerConfig.serverHost = "203.0.113.3";
                break;
            case 5:
                ServerConfig.serverHost = "203.0.113.2";
                break;
            default:
                ServerConfig.serverHost = "203.0.113.1";
        }
        // When the system property heatapp.server is set, it overrides the host chosen above.
        ServerConfig.serverHost = System.getProperty("heatapp.server", ServerConfig.serverHost);

        try {
            this.setAddress(InetAddress.getByName(ServerConfig.serverHost));
            // Both the UDP address and the gateway's address move to the new host. If the lookup
            // fails, both stay as they were, but the port and mode below still change.
            this.gateway.setAddress(InetAddress.getByName(ServerConfig.serverHost));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        this.setPort(ServerConfig.serverPort);
        this.setMode(UdpClient.ConnectionType.GATEWAY_NODE_JS);
    }
}

/*
 * Passes a command and device ID to NmsConnection.sendCommand, then picks which text field of the
 * reply to return. A null reply, or a failed exchange, gives null to the caller.
 */
package uk.co.pelverex.heatapp.comms;

import java.net.UnknownHostException;

public class NmsClient {
    private NmsConnection connection = null;

    /**
     * The host comes from the heatapp.server system property, with a fixed fallback, and the port
     * is 4001. If the name cannot be resolved, the stack trace is printed and connection keeps its
     * initial null.
     */
    public NmsClient(String authId) {
        try {
            connection = new NmsConnection(
                    authId,
                    System.getProperty("heatapp.server", "203.0.113.20"),
                    4001
            );
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        }
    }

    private String getResult(String command, String deviceId)
    {
        NMS_Response response = connection.sendCommand(command, deviceId);

        if (response == null)
        {
            return null;
        }

        final String message = response.NMSgetMs();

        // indexOf gives -1 when the text is absent. A message containing GSAOK or IPOK therefore
        // returns the value field, and any other message is returned itself.
        if (message.indexOf("GSAOK") <= -1 && message.indexOf("IPOK") <= -1)
        {
            // The result is in the message field so return it.
            return response != null ? response.NMSgetMs() : null;
        }
        else
        {
            // Result is in the value field.
            return response != null ? response.NMSgetVl() : null;
        }
    }

    public String query(String command, String deviceId)
    {
        return getResult(command, deviceId);
    }
}

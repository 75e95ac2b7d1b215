/*
 * Turns the message text of a gateway reply into a NodeJsResponseType. ERROR and TIMEOUT match as
 * prefixes, and every other code must match exactly. So "TIMEOUT after 5s" is TIMEOUT, while
 * "BUSY1 " with a trailing space is UNKNOWN; null also gives UNKNOWN.
 */
package uk.co.pelverex.heatapp.comms;

public class NodeJsGwResponseMessage {

    protected static final String NODATA = "NODATA";
    protected static final String SERVCH = "SERVCH";
    protected static final String ERROR = "ERROR";
    protected static final String DELIVERED = "DELIVERED";
    protected final static String BUSY1 = "BUSY1";
    protected final static String BUSY2 = "BUSY2";
    protected final static String TIMEOUT = "TIMEOUT";
    protected final static String RETURN = "RETURN";

    public static NodeJsResponseType getType(String ms) {
        if (ms == null) {
            return NodeJsResponseType.UNKNOWN;
        }
        if (ms.equals(NodeJsGwResponseMessage.NODATA)) {
            return NodeJsResponseType.NODATA;
        }
        if (ms.equals(NodeJsGwResponseMessage.SERVCH)) {
            return NodeJsResponseType.SERVCH;
        }
        // This prefix check runs before the exact checks below, but none of those codes start with
        // "ERROR", so the order does not change any result.
        if (ms.startsWith(NodeJsGwResponseMessage.ERROR)) {
            return NodeJsResponseType.ERROR;
        }
        if (ms.equals(NodeJsGwResponseMessage.DELIVERED)) {
            return NodeJsResponseType.DELIVERED;
        }
        if (ms.equals(NodeJsGwResponseMessage.BUSY1)) {
            return NodeJsResponseType.BUSY1;
        }
        if (ms.equals(NodeJsGwResponseMessage.BUSY2)) {
            return NodeJsResponseType.BUSY2;
        }
        if (ms.startsWith(NodeJsGwResponseMessage.TIMEOUT)) {
            return NodeJsResponseType.TIMEOUT;
        }
        if (ms.equals(NodeJsGwResponseMessage.RETURN)) {
            return NodeJsResponseType.RETURN;
        }
        return NodeJsResponseType.UNKNOWN;

    }

    public enum NodeJsResponseType {
        NODATA,
        SERVCH,
        ERROR,
        DELIVERED,
        BUSY1,
        BUSY2,
        TIMEOUT,
        RETURN,
        UNKNOWN
    }
}

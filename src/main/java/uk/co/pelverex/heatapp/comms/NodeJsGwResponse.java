/*
 * Maps a gateway reply with id, ms, sn and rc strings through Gson. fromJson gives null on bad
 * input, and getResponseType classifies ms through NodeJsGwResponseMessage.
 */
package uk.co.pelverex.heatapp.comms;

import com.google.gson.Gson;

public class NodeJsGwResponse {

    private String id;
    private String ms;
    private String sn;
    private String rc;

    public NodeJsGwResponse() {
    }

    public NodeJsGwResponse(String id, String ms, String sn) {
        this.id = id;
        this.ms = ms;
        this.sn = sn;
    }

    public NodeJsGwResponse(String id, String ms, String sn, String rc) {
        this.id = id;
        this.ms = ms;
        this.sn = sn;
        this.rc = rc;
    }

    /**
     * Parse errors are swallowed and give null, as do null or empty input, so callers must check
     * for null before calling getResponseType.
     */
    static public NodeJsGwResponse fromJson(String data) {
        Gson gson = new Gson();
        NodeJsGwResponse response = null;
        try {
            response = gson.fromJson(data, NodeJsGwResponse.class);
        } catch (Exception e) {

        }
        return response;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMs() {
        return this.ms;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }

    public String getSn() {
        return this.sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * A reply without an ms field leaves it null, and that maps to UNKNOWN.
     */
    public NodeJsGwResponseMessage.NodeJsResponseType getResponseType() {
        return NodeJsGwResponseMessage.getType(this.ms);
    }

    public String getRc() {
        return this.rc;
    }

    public void setRc(String rc) {
        this.rc = rc;
    }
}

/*
 * A data object for a gateway request holding id, message and parameter strings. toString
 * serialises it with Gson, using those field names as the JSON keys.
 */
package uk.co.pelverex.heatapp.comms;

import com.google.gson.Gson;

public class NodeJsGwRequest {

    private String id; // the number of the request
    private String ms; // the message
    private String ps; // a string params

    public NodeJsGwRequest() {
    }

    public NodeJsGwRequest(String id, String ms, String ps) {
        this.id = id;
        this.ms = ms;
        this.ps = ps;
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

    public String getPs() {
        return this.ps;
    }

    public void setPs(String ps) {
        this.ps = ps;
    }

    /**
     * The output keys are the private field names, so renaming a field changes what the gateway
     * receives.
     */
    public String toString() {
        Gson gson = new Gson();

        final String json = gson.toJson(this);
        return json;
    }
}

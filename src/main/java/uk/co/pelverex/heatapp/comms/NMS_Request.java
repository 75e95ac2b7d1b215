/*
 * A data object for a request with four string fields. toString serialises it with Gson, so the
 * field names id, ms, vl and ps become the JSON keys.
 */
package uk.co.pelverex.heatapp.comms;

import com.google.gson.Gson;

public class NMS_Request {

	private String id; // the number of the request
	private String ms; // the message
	private String vl;  // a value
	private String ps; // a string params

	public NMS_Request(){	
	}

	public NMS_Request(String id,String ms,String vl,String ps){
		this.id = id;
		this.ms = ms;
		this.vl = vl;
		this.ps = ps;
	}	

    public String NMSgetId(){
    	return this.id;
    }
	public void setId(String id){
		this.id=id;
	}
	public String NMSgetMs(){
		return this.ms;
	}
	public void NMSsetMs(String ms){
		this.ms=ms;
	}
	public String NMSgetVl(){
		return this.vl;
	}
	public void NMSsetVl(String vl){
		this.vl = vl;
	}
	public String NMSgetPs(){
		return this.ps;
	}
	public void NMSsetPs(String ps){
		this.ps = ps;
	}
	
    /**
     * Gson reads the private fields directly rather than the getters, so renaming a field changes
     * the output; null fields are left out under Gson's default settings.
     */
    public String toString(){
	     Gson gson = new Gson();
		 
	       final String json = gson.toJson(this);
	       return json;    	
    }
}

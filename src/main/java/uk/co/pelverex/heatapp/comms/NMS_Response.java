/*
 * Maps a JSON reply with id, ms and vl strings onto an object. It classifies the ms text through
 * NMS_ResponseMessage.
 */
package uk.co.pelverex.heatapp.comms;

import com.google.gson.Gson;

public class NMS_Response {

	private String id;
	private String ms;
	private String vl;
	
	public NMS_Response(){	
	}
	public NMS_Response(String id,String ms){
		this.id = id;
		this.ms = ms;
		this.vl = vl;
	}	
	/**
	 * Returns null for malformed JSON, because the exception is swallowed, and for null or empty
	 * input; keys missing from the JSON leave their fields null.
	 */
	static public NMS_Response fromJson(String data){
	    Gson gson = new Gson();
	    NMS_Response response = null;
		try{
			response = gson.fromJson(data, NMS_Response.class);
		}catch(Exception e){
			
		}
        return response;
	}

	public String NMSgetId(){
    	return this.id;
    }
	public void NMSsetId(String id){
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
    public NMS_ResponseMessage.ResponseType getResponseType () {
	    return NMS_ResponseMessage.getType(this.ms);
    }

}

/*
 * Turns a response's message text into a ResponseType. NODATA, AAT_OK and AAT_ERROR must match
 * exactly, while the remaining codes match as prefixes, so "ERROR: timeout" still counts as ERROR.
 * A null or unmatched text gives UNKNOWN.
 */
package uk.co.pelverex.heatapp.comms;

public class NMS_ResponseMessage {

	protected static final String NODATA = "NODATA";
	protected static final String AAT_OK = "AAT_OK";
	protected static final String AAT_ERROR = "AAT_ERROR";	
	protected static final String ERROR = "ERROR";
	protected static final String AAT_FULL = "AAT_FULL";
	protected static final String AAT_DEL = "AAT_DEL";
	protected static final String GSAOK = "GSAOK";
	protected static final String GSAEMPTY = "GSAEMPTY";
	protected static final String IPOK = "IPOK";
	
	public enum ResponseType{
       NODATA,
       AAT_OK,
       AAT_ERROR,
       ERROR,
       AAT_FULL,
       AAT_DEL,
       GSAOK,
       GSAEMPTY,
       IPOK,
       UNKNOWN
	}
    public static ResponseType getType(String ms){
    	if(ms == null){
    		return ResponseType.UNKNOWN;
    	}
    	if(ms.equals(NMS_ResponseMessage.NODATA)){
    		return ResponseType.NODATA;
    	}
    	if(ms.equals(NMS_ResponseMessage.AAT_OK)){
    		return ResponseType.AAT_OK;
    	}
    	// The exact checks come first; "AAT_ERRORX" matches none of the prefixes below and falls
    	// through to UNKNOWN.
    	if(ms.equals(NMS_ResponseMessage.AAT_ERROR)){
    		return ResponseType.AAT_ERROR;
    	}    	
    	// Prefix match: any text starting with "ERROR", such as "ERROR42", is classed as ERROR.
    	if(ms.startsWith(NMS_ResponseMessage.ERROR)){
    		return ResponseType.ERROR;
    	}
    	if(ms.startsWith(NMS_ResponseMessage.AAT_FULL)){
    		return ResponseType.AAT_FULL;
    	}  
    	if(ms.startsWith(NMS_ResponseMessage.AAT_DEL)){
    		return ResponseType.AAT_DEL;
    	}   
       	if(ms.startsWith(NMS_ResponseMessage.GSAOK)){
    		return ResponseType.GSAOK;
    	}   
       	if(ms.startsWith(NMS_ResponseMessage.GSAEMPTY)){
    		return ResponseType.GSAEMPTY;
    	}    
       	if(ms.startsWith(NMS_ResponseMessage.IPOK)){
    		return ResponseType.IPOK;
    	}     	
    		return ResponseType.UNKNOWN;
    	
    }
}

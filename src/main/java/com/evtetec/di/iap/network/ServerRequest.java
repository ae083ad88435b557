/*
 * Models one request to a receipt-verification server. It holds the state that subclasses share:
 * the subscription flag, a trace ID, and an optional list of response fields. Subclasses supply
 * the POST body through getPostJSONObject and a text form through printMe.
 * setOptionalResponseQueries has to run before getOptionalResponseQueries for the request to get a
 * "?fields=" suffix; otherwise the suffix is an empty string.
 */
package com.evtetec.di.iap.network;

import android.util.Log;

import com.evtetec.di.iap.receiptverify.Constants;
import com.evtetec.di.iap.receiptverify.ReceiptVerificationReturnFields;

import java.util.EnumSet;

import org.json.JSONObject;

public abstract class ServerRequest {

	/**
	 * Taken from the runtime class, so log lines carry the concrete subclass name.
	 */
	private String TAG = getClass().getSimpleName();
	protected String queryString = null;
	protected Boolean isSubscription = false;
	protected JSONObject context;
	protected JSONObject requestPostParams;
	protected String serverApiVersion;
	protected long timeStamp;
	protected String traceIDHeader = null;
	public long getTimeStamp() {
		// Computed fresh on each call as whole Unix seconds, truncated. For example,
		// 1,700,000,123,456 ms gives 1,700,000,123.
		return (System.currentTimeMillis()/1000);
	}
	public String getPlatform() {
		// Default platform value; a subclass can override it with one of the platform constants.
		return Constants.PLATFORM_UNKNOWN;
	}
    /**
     * Builds a comma-separated field list in this fixed order, whatever order the set has. A comma
     * goes only between entries, so {TIMESTAMP, PRODUCT_ID} yields "productId,timestamp". A null
     * set leaves queryString as it was, while an empty set resets it to "".
     */
    public void setOptionalResponseQueries(EnumSet<ReceiptVerificationReturnFields> rvReturnParams) {
        String tempString = "";
    	if (rvReturnParams != null) {
	        //optional query params
	        if (rvReturnParams.contains(ReceiptVerificationReturnFields.PRODUCT_ID)) {
	        	tempString = tempString.concat(Constants.PRODUCT_ID);
	    	}        
	        if (rvReturnParams.contains(ReceiptVerificationReturnFields.TRANSACTION_ID)) {
	        	if (tempString.length() > 0 ) {
	        		tempString = tempString.concat(",");
	        	}
	        	tempString = tempString.concat(Constants.TRANSACTION_ID);
	    	}        
	        if (rvReturnParams.contains(ReceiptVerificationReturnFields.TIMESTAMP)) {
	        	if (tempString.length() > 0 ) {
	        		tempString = tempString.concat(",");
	        	}
	        	tempString = tempString.concat(Constants.TIMESTAMP);
	    	}
	        if (rvReturnParams.contains(ReceiptVerificationReturnFields.EXPIRY_TIME)) {
	        	if (tempString.length() > 0 ) {
	        		tempString = tempString.concat(",");
	        	}
	        	tempString = tempString.concat(Constants.EXPIRY_TIME);
	    	}
	        if (rvReturnParams.contains(ReceiptVerificationReturnFields.IS_RENEWAL)) {
	        	if (tempString.length() > 0 ) {
	        		tempString = tempString.concat(",");
	        	}
	        	tempString = tempString.concat(Constants.IS_RENEWAL);
	    	}
	        if (rvReturnParams.contains(ReceiptVerificationReturnFields.IS_TRIAL)) {
	        	if (tempString.length() > 0 ) {
	        		tempString = tempString.concat(",");
	        	}
	        	tempString = tempString.concat(Constants.IS_TRIAL);
	    	}          
	        if (rvReturnParams.contains(ReceiptVerificationReturnFields.ORIGINAL_TRANSACTION_ID)) {
	        	if (tempString.length() > 0 ) {
	        		tempString = tempString.concat(",");
	        	}
	        	tempString = tempString.concat("originalTransactionId");
	    	}
	        // Logs the assembled list before storing it.
	        Log.i(TAG,"tempString is: "+ tempString);
	        queryString = tempString;
    	}
    }
    
    /**
     * Turns the stored list into a URL query suffix, such as "?fields=productId,timestamp". A null
     * or empty list gives "".
     */
    public String getOptionalResponseQueries() {
    	String returnString = "";
    	if ( (queryString != null) && (queryString.length() > 0)) {
    		Log.i(TAG,"setting responseQueries! - "+  queryString);
    		returnString =  "?fields="+ queryString;
    	} 
    	return returnString;
    }
	/**
	 * Text form of the request, supplied by each subclass.
	 */
	public abstract String printMe();
	/**
	 * Body to POST, built by each subclass from its own fields.
	 */
	public abstract JSONObject getPostJSONObject();
	
	/**
	 * Stored as given, including null.
	 */
	public void setTraceIDHeader(String traceID){
		traceIDHeader = traceID;
	}

	public String getTraceIDHeader(){
		return traceIDHeader;
	}

    public void setIsSubscription(Boolean isSubscriptionVal) {
        this.isSubscription = isSubscriptionVal;
    }

    public Boolean getIsSubscription() {
        return isSubscription;
    }
}

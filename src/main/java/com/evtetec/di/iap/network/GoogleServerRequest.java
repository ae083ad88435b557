/*
 * Builds the JSON body that asks the verification server to check one Google Play receipt against
 * its signature. The constructor keeps the inputs and the trace id, and createServerRequest fills
 * requestPostParams, so it must run before the queue reads getPostJSONObject. The return fields
 * are handed on in the same way as for Amazon requests.
 */
package com.evtetec.di.iap.network;

import com.evtetec.di.iap.receiptverify.Constants;
import com.evtetec.di.iap.receiptverify.ReceiptVerificationReturnFields;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verification request for a Google Play receipt and its signature.
 */
public class GoogleServerRequest extends ServerRequest {

	private final String appId;
	private final String receipt;
	private final String signature;
	private final EnumSet<ReceiptVerificationReturnFields> returnFields;

	public GoogleServerRequest(String appId, String receipt, String signature, EnumSet<ReceiptVerificationReturnFields> returnFields, String traceID) {
		this.appId = appId;
		this.receipt = receipt;
		this.signature = signature;
		this.returnFields = returnFields;
		// Google requests report GOOGLE_LIB_VERSION, where Amazon requests use AMAZON_API_VERSION;
		// both go out under INAPP_API_VERSION.
		this.serverApiVersion = Constants.GOOGLE_LIB_VERSION;
		setTraceIDHeader(traceID);
	}

	public void createServerRequest() throws JSONException {
		requestPostParams = new JSONObject();
		requestPostParams.put(Constants.PLATFORM, getPlatform());
		requestPostParams.put(Constants.APP_ID, appId);
		// The signed data goes out under Constants.RECEIPT; the tests read it back from the body
		// as "receipt".
		requestPostParams.put(Constants.RECEIPT, receipt);
		requestPostParams.put(Constants.SIGNATURE, signature);
		requestPostParams.put(Constants.INAPP_API_VERSION, serverApiVersion);
		setOptionalResponseQueries(returnFields);
	}

	@Override
	public String getPlatform() {
		return Constants.PLATFORM_GOOGLEPLAY;
	}

	@Override
	public String printMe() {
		return "GoogleServerRequest " + requestPostParams;
	}

	@Override
	public JSONObject getPostJSONObject() {
		return requestPostParams;
	}
}

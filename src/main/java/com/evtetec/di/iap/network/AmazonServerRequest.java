/*
 * Builds the JSON body that asks the verification server to check one Amazon purchase. The
 * constructor keeps the token, user, product and app id, sets the API version and stores the trace
 * id for the request header. createServerRequest must run before getPostJSONObject or printMe,
 * because only it fills requestPostParams. It passes the chosen return fields to
 * setOptionalResponseQueries, and NetworkRequestQueue later appends getOptionalResponseQueries to
 * the verify URL.
 */
package com.evtetec.di.iap.network;

import com.evtetec.di.iap.receiptverify.Constants;
import com.evtetec.di.iap.receiptverify.ReceiptVerificationReturnFields;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verification request for an Amazon purchase token, with its user and product.
 */
public class AmazonServerRequest extends ServerRequest {

	private final String appId;
	private final String purchaseToken;
	private final String userId;
	private final String productId;
	private final EnumSet<ReceiptVerificationReturnFields> returnFields;

	public AmazonServerRequest(String appId, String purchaseToken, String userId, String productId, EnumSet<ReceiptVerificationReturnFields> returnFields, String traceID) {
		this.appId = appId;
		this.purchaseToken = purchaseToken;
		this.userId = userId;
		this.productId = productId;
		this.returnFields = returnFields;
		// Amazon requests carry AMAZON_API_VERSION, and createServerRequest sends the same value
		// in the body under INAPP_API_VERSION.
		this.serverApiVersion = Constants.AMAZON_API_VERSION;
		setTraceIDHeader(traceID);
	}

	public void createServerRequest() throws JSONException {
		// A new object on each call, so calling it twice rebuilds the body rather than adding to
		// an earlier one.
		requestPostParams = new JSONObject();
		requestPostParams.put(Constants.PLATFORM, getPlatform());
		requestPostParams.put(Constants.APP_ID, appId);
		requestPostParams.put(Constants.PURCHASE_TOKEN_AMAZON, purchaseToken);
		requestPostParams.put(Constants.USER_ID, userId);
		requestPostParams.put(Constants.PRODUCT_ID, productId);
		requestPostParams.put(Constants.INAPP_API_VERSION, serverApiVersion);
		// The tests show the effect: IS_TRIAL, TIMESTAMP and PRODUCT_ID become
		// "?fields=productId,timestamp,isTrial" on the URL.
		setOptionalResponseQueries(returnFields);
	}

	@Override
	public String getPlatform() {
		return Constants.PLATFORM_AMAZON;
	}

	@Override
	public String printMe() {
		return "AmazonServerRequest " + requestPostParams;
	}

	@Override
	public JSONObject getPostJSONObject() {
		return requestPostParams;
	}
}

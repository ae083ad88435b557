/*
 * Wraps either a server reply or a locally made error in an InAppStatus. The JSON constructor
 * keeps the reply and parses it through InAppStatus.create. The code/name/message constructor
 * builds a small status object and parses it the same way. An empty object falls back to
 * INVALID_STATUS_CODE, plus a name and message outside production.
 */
package com.evtetec.di.iap.receiptverify;

import com.evtetec.di.iap.network.Environment;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppResponse {

	public String TAG = "DMO_IAP" + getClass().getSimpleName();
	private InAppStatus status;
	private JSONObject json;
	private boolean isProd = false;


	/**
	 * isProd is still false here, because only the other constructor sets it. As a result, name
	 * and message are always included, and toJSON returns this built object.
	 */
	public InAppResponse(Integer statusCode, String statusName, String statusMessage) {
	//create fake client error to send back to library client
		JSONObject status = new JSONObject();
		try {
			status.put(Constants.STATUS_CODE, statusCode);
			if (!isProd) {
				status.put(Constants.STATUS_NAME, statusName);
				status.put(Constants.STATUS_MESSAGE, statusMessage);
			}
			//create object
			createDMOInAppStatus(status);
		}catch (JSONException ex) {
			//client error json object
			createDefaultClientErrorResponse();
		}
	}

	public InAppResponse(JSONObject response) {
		// Read before parsing so that any default error knows whether to hide the name and
		// message.
		isProd = ReceiptVerificationApi.isProd();
		createDMOInAppStatus(response);
	}
	
	private void createDMOInAppStatus(JSONObject response) {
		// length() counts keys, so {} yields the default error and json stays null.
		if (response.length() < 1) {
			createDefaultClientErrorResponse();
		} else {	
			this.status = new InAppStatus();
			this.json = response;
			if (json instanceof JSONObject) {
				this.status.create(json);
			} else {
				createDefaultClientErrorResponse();
			}
		}
	}
	private void createDefaultClientErrorResponse() {
		// Reuses an existing status and overwrites only the fields set below.
		if (status == null) {
			status = new InAppStatus();
		}
		status.setCode(InAppClientCodes.INVALID_STATUS_CODE);
		if (!isProd) {
			status.setName("SERVICE.ERROR");
			status.setMessage("MISSING_STATUS_DATA");
		}
	}
	public JSONObject toJSON() {
		return this.json;
	}

	public InAppStatus getStatus() {
		return status;
	}

	public void setStatus(InAppStatus status) {
		this.status = status;
	}


}

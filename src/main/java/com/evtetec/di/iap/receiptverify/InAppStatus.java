/*
 * Holds one verification result. It is filled either by create, from the server's JSON, or field
 * by field through the setters. data has no setter, so only create can set it.
 */
package com.evtetec.di.iap.receiptverify;

import org.json.JSONObject;

/**
 * The outcome of one verification: code (Constants.STATUS_SUCCESS when paid), name, message and
 * the data that the server returned.
 */
public class InAppStatus {

	private Integer code;
	private String name;
	private String message;
	private JSONObject data;

	public void create(JSONObject json) {
		// A missing or non-numeric code becomes INVALID_STATUS_CODE (1009), so an empty reply is
		// reported as that failure code.
		code = json.optInt(Constants.STATUS_CODE, InAppClientCodes.INVALID_STATUS_CODE);
		// With a null fallback, a missing name or message stays null rather than becoming an empty
		// string.
		name = json.optString(Constants.STATUS_NAME, null);
		message = json.optString(Constants.STATUS_MESSAGE, null);
		// Null when "data" is missing or is not a JSON object.
		data = json.optJSONObject(Constants.DATA);
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public JSONObject getData() {
		return data;
	}
}

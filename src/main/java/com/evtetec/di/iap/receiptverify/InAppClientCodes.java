/*
 * Numbers the failures that the library reports itself, 1001 to 1009. The values are boxed
 * Integers above the small-integer cache, so compare them with equals: a code boxed elsewhere,
 * such as one read by InAppStatus.create, is a different object.
 */
package com.evtetec.di.iap.receiptverify;

/**
 * Status codes that the client library reports itself, without asking the server.
 */
public class InAppClientCodes {

	public static final Integer INVALID_PLATFORM_CODE = 1001;
	public static final Integer INAPP_PLATFORM_NOT_UNSUPPORTED_CODE = 1002;
	public static final Integer INVALID_REQUEST_FORMAT_CODE = 1003;
	public static final Integer INVALID_SIGNED_DATA_CODE = 1004;
	public static final Integer INVALID_SIGNATURE_CODE = 1005;
	public static final Integer INVALID_PURCHASE_TOKEN_CODE = 1006;
	public static final Integer INVALID_USERID_CODE = 1007;
	public static final Integer INVALID_PRODUCT_ID_CODE = 1008;
	/**
	 * Also the fallback that InAppStatus.create uses when the server's JSON carries no usable
	 * status code.
	 */
	public static final Integer INVALID_STATUS_CODE = 1009;
}

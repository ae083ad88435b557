/*
 * Checks in-app purchase receipt JSON for Google Play and Amazon, then sends valid receipts to a
 * verification server through a shared network request queue. verifyReceipt picks a path from the
 * "platform" key. The chosen path reads the required fields, reports each missing one to the
 * completion listener as an InAppResponse status, and resolves the app id and environment. It then
 * builds a Google or Amazon server request and submits it with this object as the network
 * listener. Server results come back through onNetworkResponse. The single instance, the context,
 * the environment and the verify app id are static and shared across all calls, and getInstance
 * must be called first because the constructor is private.
 */
package com.evtetec.di.iap.receiptverify;

import android.content.Context;
import android.util.Log;

import com.evtetec.di.Logger;
import com.evtetec.di.iap.network.AmazonServerRequest;
import com.evtetec.di.iap.network.Environment;
import com.evtetec.di.iap.network.GoogleServerRequest;
import com.evtetec.di.iap.network.NetworkRequestFinishedListener;
import com.evtetec.di.iap.network.NetworkRequestQueue;
import com.evtetec.di.iap.network.ServerConfig;

import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the REST client to the server-side application used to validate
 * In-App Purchase receipts.
 */
public class ReceiptVerificationApi implements NetworkRequestFinishedListener, UnitTestListener {
    private ReceiptVerificationCompletionListener verificationCompletionListener;
    /**
     * The simple class name is appended with no separator, so the tag reads
     * "DMO_IAPReceiptVerificationApi".
     */
    public String TAG = "DMO_IAP" + this.getClass().getSimpleName();

    /**
     * Only getInstance creates this singleton, on its first call, and later calls return the same
     * object.
     */
    private static ReceiptVerificationApi dmoReceiptVerification = null;
    private NetworkRequestFinishedListener networkListener = null;
    /**
     * Every getInstance call overwrites this context. The Amazon path uses it to look up the
     * package name when no app id is cached yet.
     */
    private static Context mContext = null;
    /**
     * Shared by all requests. setEnvironment changes it, and so does any request whose JSON has an
     * "environment" key. Requests without that key fall back to it.
     */
    private static Environment mEnvironment = null;
    private static boolean isProd = false;

    /**
     * Static, yet the constructor assigns it through this, so it is set once when the singleton is
     * built.
     */
    private static NetworkRequestQueue networkQueueInstance;

    /**
     * Works as a cache: once it is non-null, getAppId returns it whatever context is passed. The
     * Google appId path overwrites it with each request's appId.
     */
    private String mAppId = null;
    private static String mVerifyAppId = null;
    /**
     * Holds the "return" array from the latest Amazon request that had one; an Amazon request
     * without that key leaves the previous value in place.
     */
    private JSONArray returnParams = null;

    private static boolean testModeOn = false;
    private UnitTestListener unitTestListener;

    /**
     * Setting networkListener to this makes the queue's results come back to onNetworkResponse.
     */
    private ReceiptVerificationApi(Context context, ReceiptVerificationCompletionListener listener) {
        this.verificationCompletionListener = listener;
        this.networkListener = this;
        this.networkQueueInstance = NetworkRequestQueue.getInstance(context);
    }

    /**
     * Passing true registers this object as the queue's unit-test listener, so utPost* calls
     * arrive here. Passing false only clears the flag; nothing here changes the queue's listener.
     */
    public void setTestModeOn(boolean test) {
        testModeOn = test;
        if (testModeOn) {
            networkQueueInstance.setUnitTestListner(this);
        }
    }

    public boolean getTestModeOn() {
        return testModeOn;
    }

    /**
     * Has the same effect as the appId argument of getInstance: it updates ServerConfig and the
     * shared static field.
     */
    public void setVerifyAppId(String appId) {
        ServerConfig.setVerifyAppId(appId);
        this.mVerifyAppId = appId;
    }

    public String getVerifyAppId() {
        return this.mVerifyAppId;
    }

    /**
     * The context and verify app id are overwritten on every call, but the listener is used only
     * when the instance is first created. If call one passes listener A and call two passes B,
     * callbacks still go to A until setDMOReceiptVerificationCompletionListener is used.
     */
    public static ReceiptVerificationApi getInstance(Context context, ReceiptVerificationCompletionListener listener, String appId) {
        mContext = context;
        mVerifyAppId = appId;
        ServerConfig.setVerifyAppId(mVerifyAppId);

        if (dmoReceiptVerification == null) {
            dmoReceiptVerification = new ReceiptVerificationApi(context, listener);
        }
        return dmoReceiptVerification;
    }

    /**
     * setDMOReceiptVerificationCompletionListener is used to register a completion listener to receive callback
     * on receipt verification.
     *
     * @param  listener - completion listener
     */
    public void setDMOReceiptVerificationCompletionListener(ReceiptVerificationCompletionListener listener) {
        // onNetworkResponse reads the listener when a response arrives, so replacing it also
        // redirects results of requests already submitted.
        this.verificationCompletionListener = listener;
    }

    public static Environment getEnvironment() {
        return mEnvironment;
    }

    public static void setEnvironment(Environment environment) {
        mEnvironment = environment;
    }

    /**
     * A null environment fails the instanceof test, so the result is false until an environment
     * equal to GAE_EXTERNAL_PROD is set.
     */
    public static boolean isProd() {
        if (getEnvironment() instanceof Environment && getEnvironment().equals(Environment.GAE_EXTERNAL_PROD)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This listener receives the URL and JSON request that the queue relays to utPostNetworkUrl
     * and utPostJSONRequest in test mode.
     */
    public void setUnitTestListener(UnitTestListener utListener) {
        this.unitTestListener = utListener;
    }

    /**
     * verifyReceipt is used by IAP to verify the receipt, signature, and userId against our back-end servers
     *
     * @param  details - receipt details represented in a JSONObject
     */
    public void verifyReceipt(JSONObject details) {
        verifyReceipt(details, null, null);
    }

    /**
     * verifyReceipt is used by IAP to verify the receipt, signature, and userId against our back-end servers
     *
     * @param  details - receipt details represented in a JSONObject
     * @param returnFields - specify back end allowed return field options of a given set of ReceiptVerificationReturnFields
     */
    public void verifyReceipt(JSONObject details, EnumSet<ReceiptVerificationReturnFields> returnFields) {
        verifyReceipt(details, returnFields, null);
    }
    /**
     * verifyReceipt is used by IAP to verify the receipt, signature, and userId against our back-end servers
     *
     * @param  details - receipt details represented in a JSONObject
     * @param returnFields - specify back end allowed return field options of a given set of ReceiptVerificationReturnFields
     * @param traceIDHeader - trace ID string passed on to the server request.
     */
    public void verifyReceipt(JSONObject details, EnumSet<ReceiptVerificationReturnFields> returnFields, String traceIDHeader) {
        // The platform names are matched exactly and case-sensitively. Both validation paths
        // declare JSONException, so a wrongly typed field in either path ends up in the catch
        // below as INVALID_REQUEST_FORMAT.
        try {
            if (details.has("platform")) {
                String platform = details.getString("platform");
                if (platform.equals("googlePlayV3")) {
                    validateAndVerifyGooglePurchaseReceipt(details, returnFields, traceIDHeader);
                } else if (platform.equals("amazonV2")) {
                    validateAndVerifyAmazonPurchaseReceipt(details, returnFields, traceIDHeader);
                }
                // general response if platform is not googleplay or amazon
                else {
                    // An unknown platform gets a status callback only; no network request is made.
                    if (verificationCompletionListener != null) {
                        InAppResponse res = new InAppResponse(InAppClientCodes.INAPP_PLATFORM_NOT_UNSUPPORTED_CODE, "INAPP_PLATFORM_UNSUPPORTED", "invalid platform: " + platform);
                        verificationCompletionListener.dmoInAppReceiptVerificationStatus(res.getStatus());
                    }
                }
            } else {
                if (verificationCompletionListener != null) {
                    InAppResponse res = new InAppResponse(InAppClientCodes.INVALID_PLATFORM_CODE, "INVALID_PLATFORM_NAME", "missing platform attribute");
                    verificationCompletionListener.dmoInAppReceiptVerificationStatus(res.getStatus());
                }
            }
        } catch (JSONException jsonEx) {
            if (verificationCompletionListener != null) {
                InAppResponse res = new InAppResponse(InAppClientCodes.INVALID_REQUEST_FORMAT_CODE, "INVALID_REQUEST_FORMAT", "Badly formatted request json structure");
                verificationCompletionListener.dmoInAppReceiptVerificationStatus(res.getStatus());
            }
        }
    }

    /*
     ***************************************************
     *    Private Methods
     ***************************************************
     */

    private void validateAndVerifyGooglePurchaseReceipt(JSONObject details, EnumSet<ReceiptVerificationReturnFields> returnFields, String traceIDHeader) throws JSONException {

        // Both spellings of the receipt key are accepted. Because of this check, the getString
        // fallback below always has one key to find.
        boolean containsReceipt = details.has("signed-data") || details.has("signedData");
        boolean containsSignature = details.has("signature");
        boolean containsAppContext = details.has("appContext");
        boolean containsAppId = details.has("appId");
        boolean containsEnvironment = details.has("environment");
        String signedData = null;
        String signature = null;
        Context appContext = null;
        String appId = null;
        Environment environment = null;

        if (containsReceipt) {
            try {
                // The hyphenated key is tried first; getString throws when it is absent, which
                // switches to the camel-case key.
                signedData = details.getString("signed-data");
            } catch (JSONException e) {
                signedData = details.getString("signedData");
            }
            Log.d(TAG, "signedData: " + signedData);
        } else {
            // The method reports the missing field and keeps going. The final check then reports
            // again, so a request with no receipt triggers two callbacks: INVALID_SIGNED_DATA,
            // then INVALID_REQUEST_FORMAT.
            if (verificationCompletionListener != null) {
                InAppResponse res = new InAppResponse(InAppClientCodes.INVALID_SIGNED_DATA_CODE, "INVALID_SIGNED_DATA", "Missing receipt attribute");
                verificationCompletionListener.dmoInAppReceiptVerificationStatus(res.getStatus());
            }
        }

        if (containsSignature) {
            signature = details.getString("signature");
        } else {
            if (verificationCompletionListener != null) {
                InAppResponse res = new InAppResponse(InAppClientCodes.INVALID_SIGNATURE_CODE, "INVALID_SIGNATURE", "Missing signature attribute");
                verificationCompletionListener.dmoInAppReceiptVerificationStatus(res.getStatus());
            }
        }

        if (containsAppContext) {
            // The context is expected as a Java object stored in the JSONObject, not as JSON text.
            appContext = (Context) details.get("appContext");
        }

        if (containsAppId) {
            appId = details.getString("appId");
        }

        // An Environment value is used as it is. A string must equal a constant's exact name for
        // Enum.valueOf to match. An unknown string or any other type leaves environment null, and
        // setEnvironment still runs, so the shared environment is cleared to null.
        if (containsEnvironment) {
            Object envObj = details.get("environment");
            if (envObj instanceof Environment) {
                environment = (Environment) envObj;
            } else if (envObj instanceof String) {
                String envString = envObj.toString();
                try {
                    environment = Enum.valueOf(Environment.class, envString);
                } catch (IllegalArgumentException ae) {
                    Logger.e(TAG, "No Environment available: " + envString);
                }
            } else {
                Logger.d(TAG, "Didn't match environment: " + envObj);
            }
            setEnvironment(environment);
        }

        // The instanceof checks act as null checks. When both appId and appContext are present,
        // appId wins.
        if (signedData instanceof String && signature instanceof String) {
            // Go verify receipt and signature
            if (containsAppId) {
                verifyGooglePurchase(appId, signedData, signature, environment, returnFields, traceIDHeader);
            } else if (containsAppContext) {
                verifyGooglePurchase(appContext, signedData, signature, environment, returnFields, traceIDHeader);
            } else {
                if (verificationCompletionListener != null) {
                    InAppResponse res = new InAppResponse(InAppClientCodes.INVALID_REQUEST_FORMAT_CODE, "INVALID_REQUEST_FORMAT", "appId or appContext is required.");
                    verificationCompletionListener.dmoInAppReceiptVerificationStatus(res.getStatus());
                }
            }
        } else {
            Logger.d(TAG, "signedData or Signature is missing");
            if (verificationCompletionListener != null) {
                InAppResponse res = new InAppResponse(InAppClientCodes.INVALID_REQUEST_FORMAT_CODE, "INVALID_REQUEST_FORMAT", "signedData or Signature is missing");
                verificationCompletionListener.dmoInAppReceiptVerificationStatus(res.getStatus());
            }
        }
    }

    private void validateAndVerifyAmazonPurchaseReceipt(JSONObject details, EnumSet<ReceiptVerificationReturnFields> returnFields, String traceIDHeader) throws JSONException {

        // The Amazon path reads purchase-token, userId, productId and environment. It also stores
        // an optional "return" array, separate from the returnFields argument.
        boolean containsReceipt = details.has("purchase-token");
        boolean containsUserId = details.has("userId");
        boolean containsEnvironment = details.has("environment");
        boolean containsProductId = details.has("productId");
        boolean containsReturnList = details.has("return");
        String purchaseToken = null;
        String userId = null;
        String productId = null;
        Environment environment = null;

        if (containsReceipt) {
            purchaseToken = details.getString("purchase-token");
        } else {
            // As on the Google path, each missing field is reported right away and checking
            // continues, so one request can trigger several callbacks.
            if (verificationCompletionListener != null) {
                InAppResponse res = new InAppResponse(InAppClientCodes.INVALID_PURCHASE_TOKEN_CODE, "INVALID_PURCHASE_TOKEN", "Missing receipt(purchase token) attribute");
                verificationCompletionListener.dmoInAppReceiptVerificationStatus(res.getStatus());
            }
        }

        if (containsUserId) {
            userId = details.getString("userId");
        } else {
            if (verificationCompletionListener != null) {
                InAppResponse res = new InAppResponse(InAppClientCodes.INVALID_USERID_CODE, "INVALID_USERID", "Missing userid attribute");
                verificationCompletionListener.dmoInAppReceiptVerificationStatus(res.getStatus());
            }
        }

        if (containsProductId) {
            productId = details.getString("productId");
        } else {
            if (verificationCompletionListener != null) {
                InAppResponse res = new InAppResponse(InAppClientCodes.INVALID_PRODUCT_ID_CODE, "INVALID_PRODUCT_ID", "Missing productId attribute");
                verificationCompletionListener.dmoInAppReceiptVerificationStatus(res.getStatus());
            }
        }

        if (containsEnvironment) {
            Object envObj = details.get("environment");
            if (envObj instanceof Environment) {
                environment = (Environment) envObj;
            } else if (envObj instanceof String) {
                String envString = envObj.toString();
                try {
                    environment = Enum.valueOf(Environment.class, envString);
                } catch (IllegalArgumentException ae) {
                    Logger.e(TAG, "No Environment avilable: " + envString);
                }
            } else {
                Logger.d(TAG, "Didn't match environment: " + envObj);
            }
            setEnvironment(environment);
        }

        // getJSONArray throws JSONException if "return" is not an array, and verifyReceipt reports
        // that as INVALID_REQUEST_FORMAT.
        if (containsReturnList) {
            this.returnParams = details.getJSONArray("return");
        }

        // All three values are required. The app id is resolved from the static context set by
        // getInstance, not from the request JSON.
        if (purchaseToken instanceof String && userId instanceof String && productId instanceof String) {
            // Go verify receipt
            verifyAmazonPurchase(mContext, purchaseToken, userId, productId, environment, returnFields, traceIDHeader);
        } else {
            // Whenever the token is present, the status sent is INVALID_USERID, including when
            // only productId was absent.
            if (purchaseToken instanceof String) {
                Logger.d(TAG, "Invalid receipt userID");
                if (verificationCompletionListener != null) {
                    InAppResponse res = new InAppResponse(InAppClientCodes.INVALID_USERID_CODE, "INVALID_USERID", "Invalid receipt userID");
                    verificationCompletionListener.dmoInAppReceiptVerificationStatus(res.getStatus());
                }
            } else {
                Logger.d(TAG, "Invalid receipt purchaseToken");
                if (verificationCompletionListener != null) {
                    InAppResponse res = new InAppResponse(InAppClientCodes.INVALID_PURCHASE_TOKEN_CODE, "INVALID_PURCHASE_TOKEN", "Invalid receipt purchaseToken");
                    verificationCompletionListener.dmoInAppReceiptVerificationStatus(res.getStatus());
                }

            }
        }
    }

    /**
     * This overload takes no app id and builds the request from mAppId, so both callers set that
     * field first.
     */
    private void verifyGooglePurchase(String signedData, String signature, Environment environment, EnumSet<ReceiptVerificationReturnFields> returnFields, String traceIDHeader) {

        GoogleServerRequest googleServerRequest = null;
        try {
            Log.i(TAG, "receipt: " + signedData);
            googleServerRequest = new GoogleServerRequest(mAppId, signedData, signature, returnFields, traceIDHeader);
            googleServerRequest.createServerRequest();
            // Environment precedence is the request's value, then the shared mEnvironment, then
            // GAE_EXTERNAL_PROD. Example: request one carries a valid "environment" string, which
            // is stored via setEnvironment. Request two has no key, so its local environment is
            // null and it is sent to the stored value.
            if (environment instanceof Environment) {
                networkQueueInstance.submitServerRequest(googleServerRequest, this.networkListener, environment);
            } else if (mEnvironment instanceof Environment && mEnvironment != null) {
                Logger.d(TAG, "Using explictly set environment on the ReceiptVerificationApi, but no environment on the request: " + mEnvironment.getHost());
                networkQueueInstance.submitServerRequest(googleServerRequest, this.networkListener, mEnvironment);
            } else {
                networkQueueInstance.submitServerRequest(googleServerRequest, this.networkListener, Environment.GAE_EXTERNAL_PROD);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "JSON exception caught: " + e.toString());
        }
    }

    /**
     * getAppId returns the cached mAppId if there is one, else the context's package name. A null
     * result is reported as a missing app id.
     */
    private void verifyAmazonPurchase(Context context, String purchaseToken, String userId, String productId, Environment environment, EnumSet<ReceiptVerificationReturnFields> returnFields, String traceIDHeader) {
        mAppId = this.getAppId(context);
        if (mAppId == null) {
            if (verificationCompletionListener != null) {
                InAppResponse res = new InAppResponse(InAppClientCodes.INVALID_REQUEST_FORMAT_CODE, "INVALID_REQUEST_FORMAT", "appId or appContext is required.");
                verificationCompletionListener.dmoInAppReceiptVerificationStatus(res.getStatus());
            }
        } else {
            verifyAmazonPurchase(mAppId, purchaseToken, userId, productId, environment, returnFields, traceIDHeader);
        }
    }

    /**
     * Builds and submits the Amazon request with the same three-step environment precedence as the
     * Google path.
     */
    private void verifyAmazonPurchase(String appId, String purchaseToken, String userId, String productId, Environment environment, EnumSet<ReceiptVerificationReturnFields> returnFields, String traceIDHeader) {
        AmazonServerRequest amazonServerRequest = null;

        try {
            amazonServerRequest = new AmazonServerRequest(appId, purchaseToken, userId, productId, returnFields, traceIDHeader);
            amazonServerRequest.createServerRequest();
            if (environment instanceof Environment) {
                networkQueueInstance.submitServerRequest(amazonServerRequest, this.networkListener, environment);
            } else if (mEnvironment instanceof Environment && mEnvironment != null) {
                Logger.d(TAG, "Using explictly set environment on the ReceiptVerificationApi, but no environment on the request: " + mEnvironment.getHost());
                networkQueueInstance.submitServerRequest(amazonServerRequest, this.networkListener, mEnvironment);
            } else {
                networkQueueInstance.submitServerRequest(amazonServerRequest, this.networkListener, Environment.GAE_EXTERNAL_PROD);
            }
        } catch (JSONException e) {
            Logger.e(TAG, "JSON exception caught: " + e.toString());
        }
    }

    /**
     * Resolves the app id through getAppId. Only null is rejected here, unlike the appId overload,
     * which also rejects an empty string.
     */
    private void verifyGooglePurchase(Context context, String signedData, String signature, Environment environment, EnumSet<ReceiptVerificationReturnFields> returnFields, String traceIDHeader) {
        mAppId = this.getAppId(context);
        if (mAppId == null) {
            if (verificationCompletionListener != null) {
                InAppResponse res = new InAppResponse(InAppClientCodes.INVALID_REQUEST_FORMAT_CODE, "INVALID_REQUEST_FORMAT", "appId or appContext is required.");
                verificationCompletionListener.dmoInAppReceiptVerificationStatus(res.getStatus());
            }
        } else {
            verifyGooglePurchase(signedData, signature, environment, returnFields, traceIDHeader);
        }
    }

    /**
     * Stores the given appId in the shared mAppId before validating it. Later Amazon requests
     * therefore reuse it through getAppId instead of the package name.
     */
    private void verifyGooglePurchase(String appId, String signedData, String signature, Environment environment, EnumSet<ReceiptVerificationReturnFields> returnFields, String traceIDHeader) {
        mAppId = appId;
        // Both null and "" fail here. A one-character id passes.
        if (mAppId == null || mAppId.length() < 1) {
            if (verificationCompletionListener != null) {
                InAppResponse res = new InAppResponse(InAppClientCodes.INVALID_REQUEST_FORMAT_CODE, "INVALID_REQUEST_FORMAT", "appId or appContext is required.");
                verificationCompletionListener.dmoInAppReceiptVerificationStatus(res.getStatus());
            }
        } else {
            verifyGooglePurchase(signedData, signature, environment, returnFields, traceIDHeader);
        }
    }

    /**
     * The cached mAppId takes priority over the context; the package manager is queried only while
     * the cache is null.
     */
    private String getAppId(Context context) {
        String appId = null;
        if (mAppId != null) {
            appId = mAppId;
        } else if (context instanceof Context) {
            try {
                // Any exception during the lookup is logged and leaves appId null, which callers
                // report as INVALID_REQUEST_FORMAT.
                appId = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
            } catch (Exception e) {
                Logger.e(TAG, "Error while retreiving Package Name from manifest data.");
            }
        }

        return appId;
    }

    /**
     * Puts signedData and signature into one JSON object under those two keys and returns it as a
     * string.
     */
    private String getManimalStyleGooglePurchaseReceipt(String signedData, String signature) throws JSONException {
        JSONObject googleReceipt = new JSONObject();
        googleReceipt.put("signedData", signedData);
        googleReceipt.put("signature", signature);
        return googleReceipt.toString();
    }

    /**
     * Only the status is taken from the response before it is forwarded to the current completion
     * listener.
     */
    @Override
    public void onNetworkResponse(InAppResponse response) {
        InAppStatus status = response.getStatus();
        Logger.d("ReceiptVerificationApi.onNetworkResponse()", "InAppResponse received from NetworkRequestQueue");
        if (verificationCompletionListener != null) {
            verificationCompletionListener.dmoInAppReceiptVerificationStatus(status);
        }
    }

    /**
     * Relays the URL the queue reports in test mode to the listener set by setUnitTestListener; it
     * is dropped if none is set.
     */
    @Override
    public void utPostNetworkUrl(String url) {
        if (this.unitTestListener != null) {
            this.unitTestListener.utPostNetworkUrl(url);
        }
    }

    /**
     * Relays the outgoing JSON request in the same way and drops it when no unit-test listener is
     * registered.
     */
    @Override
    public void utPostJSONRequest(JSONObject jsonRequest) {
        if (this.unitTestListener != null) {
            this.unitTestListener.utPostJSONRequest(jsonRequest);
        }
    }
}

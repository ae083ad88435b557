package com.evtetec.di.iap.receiptverify;

import org.json.JSONObject;

/**
 * In test mode, is told the URL and the JSON body of each request that is posted.
 */
public interface UnitTestListener {
    void utPostNetworkUrl(String url);

    void utPostJSONRequest(JSONObject jsonRequest);
}

package com.evtetec.di.iap.network;

import com.evtetec.di.iap.receiptverify.InAppResponse;

/**
 * Receives the server's answer to a request posted by NetworkRequestQueue.
 */
public interface NetworkRequestFinishedListener {
    void onNetworkResponse(InAppResponse response);
}

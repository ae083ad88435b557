package com.evtetec.di.iap.receiptverify;

/**
 * Receives the status of each receipt verification, from the server or from the client's checks.
 */
public interface ReceiptVerificationCompletionListener {
    void dmoInAppReceiptVerificationStatus(InAppStatus status);
}

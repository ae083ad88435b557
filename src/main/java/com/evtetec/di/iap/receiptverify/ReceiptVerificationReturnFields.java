package com.evtetec.di.iap.receiptverify;

import java.util.EnumSet;

public enum ReceiptVerificationReturnFields {
    TRANSACTION_ID,  // return transactionId in current receipt
    PRODUCT_ID,  // return productId of the given purchase transaction
    TIMESTAMP,  // return timestamp of the given purchase transaction
    EXPIRY_TIME, // return expiry time of subscription purchase item
    IS_RENEWAL,  // return if the given purchase is a subscription renewal
    IS_TRIAL,  // return if the given purchase is a trial subscription.
    ORIGINAL_TRANSACTION_ID; // return the transaction Id of original request.

    /**
     * Holds every constant. This set is shared and mutable, so any change made through it is seen
     * by every caller.
     */
    public static final EnumSet<ReceiptVerificationReturnFields> ALL_OPTS = EnumSet.allOf(ReceiptVerificationReturnFields.class);
}

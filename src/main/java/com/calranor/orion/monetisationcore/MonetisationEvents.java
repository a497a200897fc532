/*
 * Callbacks through which the billing service hands each asynchronous result back to the game, one
 * method per operation. The tests show product and purchase-list events carrying a JSON array, and
 * finish, validation and consume events carrying a single JSON object. A failed operation arrives
 * through the same method, with a nonzero code and, in the shown cases, an empty payload.
 */
package com.calranor.orion.monetisationcore;

/**
 * Implemented by the game and handed to the billing service. Each event carries a response code
 * (0 for success), a debug message and a JSON payload.
 */
public interface MonetisationEvents {

    void OnInitialisedListener(final int errorCode, final String errorMessage, final String jsonProducts);

    void OnInventoryReceivedListener(final int errorCode, final String errorMessage, final String jsonProducts);

    void OnProductPurchasedListener(final int errorCode, final String errorMessage, final String jsonTransactions);

    void OnPurchasesListener(final int errorCode, final String errorMessage, final String jsonTransactions);

    void OnPendingPurchasesListener(final int errorCode, final String errorMessage, final String jsonTransactions);

    void OnPurchaseHistoryListener(final int errorCode, final String errorMessage, final String jsonTransactions);

    void OnTransactionFinishedListener(final int errorCode, final String errorMessage, final String jsonTransaction);

    void OnValidatePurchaseListener(final int errorCode, final String errorMessage, final String jsonTransaction);

    void OnProductDynamicStoreListener(final int errorCode, final String errorMessage, final String jsonProducts);

    /**
     * Only this event carries the purchase token separately from the transaction. For a token the
     * service does not know, the tests show code 6 with an empty token and an empty payload.
     */
    void OnProductConsumedListener(final int errorCode, final String errorMessage,
                                   final String purchaseToken, final String jsonTransaction);
}

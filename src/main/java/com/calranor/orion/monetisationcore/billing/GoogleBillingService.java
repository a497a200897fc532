/*
 * Connects to Play Billing and, when a game id is set, first fetches a product list from the
 * Houston dynamic store on a single worker thread. It then queries SKU details and caches them by
 * SKU. Every query chains an INAPP request and then a SUBS request, and reports only when the
 * second one returns, using the results gathered from both. Purchases from the purchase flow and
 * from queries are sorted into purchased and pending lists, and consume, acknowledge and
 * validation look entries up there by purchase token. initialise must run before any other call,
 * because every store call goes through billingClient, and finalise sets all of that state to
 * null.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.dynamicstore.DynamicStoreEvents;
import com.calranor.orion.monetisationcore.dynamicstore.HoustonDynamicStore;
import com.calranor.orion.monetisationcore.product.GoogleProduct;
import com.calranor.orion.monetisationcore.transaction.GoogleTransaction;
import com.calranor.orion.monetisationcore.validation.GoogleHoustonValidation;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Wraps the Play BillingClient. It caches product details by SKU and keeps purchased and pending
 * transactions in separate lists. It reports every outcome through monetisationEvents as a
 * response code, a debug message and a JSON payload. Each consume or acknowledge reports the
 * transaction it was started for.
 */
public class GoogleBillingService implements IBillingService {
    // Core
    private MonetisationEvents monetisationEvents;
    /**
     * Serves both as the context for building the billing client and as the activity that
     * launchBillingFlow shows its UI over.
     */
    private Activity mainActivity;

    // Billing API
    private BillingClient billingClient;

    // Transactions
    private Hashtable<String, SkuDetails> availableProducts;
    /**
     * Holds only purchases in PURCHASED state, from the purchase flow and from queries.
     * findPurchase searches this list alone. Entries are appended without removing duplicates, and
     * the list is cleared only by queryPurchases and queryPendingPurchases.
     */
    private ArrayList<GoogleTransaction> transactionPurchases;
    /**
     * Receives every purchase whose state is not PURCHASED, so it can hold any non-purchased
     * state, not only pending ones.
     */
    private ArrayList<GoogleTransaction> pendingPurchases;
    /**
     * Appended to by updatePurchaseHistory and cleared at the start of each queryPurchaseHistory.
     */
    private ArrayList<GoogleTransaction> transactionHistory;
    /**
     * Set just before a consume or acknowledge call and reset to null by a listener. The listeners
     * report the transaction they were created for, so overlapping calls each get their own.
     */
    private GoogleTransaction currentTransaction;

    // Houston
    private final ExecutorService executor;
    /**
     * A value above zero makes billing setup fetch the Houston dynamic store before it reports
     * initialisation. Zero or a negative value skips that fetch.
     */
    private int gameId;
    private String language;

    // Optional parameters
    private String applicationUsername;

    /**
     * Leaves billingClient null until initialise runs. The single-thread executor runs dynamic
     * store and validation tasks one at a time, in the order they were submitted.
     */
    public GoogleBillingService(MonetisationEvents monetisationEvents) {
        this.availableProducts = new Hashtable<String, SkuDetails>();
        this.transactionPurchases = new ArrayList<GoogleTransaction>();
        this.transactionHistory = new ArrayList<GoogleTransaction>();
        this.pendingPurchases = new ArrayList<GoogleTransaction>();
        this.executor = Executors.newSingleThreadExecutor();
        this.monetisationEvents = monetisationEvents;
        this.applicationUsername = null;
    }

    private final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            Utils.Log("[onBillingSetupFinished] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage());
            // With gameId 0, setup reports its own code at once with an empty payload. With gameId
            // 42, the report waits for the dynamic store and both SKU queries, and the reported
            // code then comes from the SUBS details query rather than from setup.
            if (gameId > 0) {
                initialiseHoustonAndQueryInventory();
            } else {
                monetisationEvents.OnInitialisedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), "");
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // A disconnection is reported through the initialisation listener with
            // SERVICE_DISCONNECTED and an empty payload. Nothing here reconnects.
            int errorCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
            String errorMessage = "Billing Service Disconnected";
            Utils.Log("[onBillingServiceDisconnected] ResponseCode: " + errorCode + " DebugMessage: " + errorMessage);
            monetisationEvents.OnInitialisedListener(errorCode, errorMessage, "");
        }
    };

    private void initialiseHoustonAndQueryInventory() {
        executor.execute(new HoustonDynamicStore(this.gameId, "Google", this.language, new DynamicStoreEvents() {
            @Override
            public void OnProductDynamicStoreListener(int responseCode, String debugMessage, String jsonHoustonProducts, List<String> skuList) {
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // Uses the two-step private queryInventory, so INAPP details and then SUBS
                    // details are fetched for the Houston SKU list. availableProducts is not
                    // cleared on this path.
                    queryInventory(skuList, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                            updateAvailableProducts(skuDetailsList);
                            // The payload is the Houston product JSON, not the cached SKU details.
                            // The code is that of the SUBS query.
                            monetisationEvents.OnInitialisedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), jsonHoustonProducts);
                        }
                    });
                } else {
                    monetisationEvents.OnInitialisedListener(responseCode, debugMessage, "");
                }
            }
        }));
    }

    /**
     * Final step of the public queryInventory. It merges the SUBS results and reports the whole
     * cache, so the payload lists both INAPP and SUBS products.
     */
    private final SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
            updateAvailableProducts(skuDetailsList);
            monetisationEvents.OnInventoryReceivedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), ConvertProductsToJsonString(getAvailableProducts()));
        }
    };

    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            Utils.Log("[onPurchasesUpdated] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage() + " Purchases: " + purchases);
            ArrayList<GoogleTransaction> googleTransactions = new ArrayList<GoogleTransaction>();
            if (purchases != null) {
                // Adding these purchases to the shared lists lets consume and acknowledge find
                // them by token without a new query.
                updatePurchases(purchases);
                for (Purchase purchase : purchases) {
                    Utils.Log("[onPurchasesUpdated] JSON: " + purchase.getOriginalJson());
                    // googleTransactions is built separately, so the event carries only this
                    // update's purchases, pending ones included. When purchases is null the
                    // payload is "[]".
                    googleTransactions.add(new GoogleTransaction(purchase, getPriceBySku(purchase)));
                }
            }

            monetisationEvents.OnProductPurchasedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), ConvertTransactionsToJsonString(googleTransactions));
        }
    };

    /**
     * SUBS step of queryPurchases. It reports transactionPurchases, which by then holds purchased
     * items of both types. The pending items collected along the way are not reported here.
     */
    private final PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
            updatePurchases(purchases);
            monetisationEvents.OnPurchasesListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), ConvertTransactionsToJsonString(transactionPurchases));
        }
    };

    /**
     * SUBS step of queryPendingPurchases. It reports pendingPurchases from both types, while
     * transactionPurchases is refilled as a side effect.
     */
    private final PurchasesResponseListener pendingPurchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
            updatePurchases(purchases);
            monetisationEvents.OnPendingPurchasesListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), ConvertTransactionsToJsonString(pendingPurchases));
        }
    };

    /**
     * SUBS step of queryPurchaseHistory. It reports every record gathered from both types.
     */
    private final PurchaseHistoryResponseListener purchaseHistoryResponseListener = new PurchaseHistoryResponseListener() {
        @Override
        public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
            updatePurchaseHistory(purchaseHistoryRecordList);
            monetisationEvents.OnPurchaseHistoryListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), ConvertTransactionsToJsonString(transactionHistory));
        }
    };

    /**
     * Creates a new listener per request, capturing the transaction so each response carries its
     * own transaction JSON.
     */
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener(final GoogleTransaction transaction) {
        return new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                Utils.Log("[onAcknowledgePurchaseResponse] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage());
                // Reports the transaction this request was sent for, even if another call started
                // since.
                monetisationEvents.OnTransactionFinishedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), transaction.toJson().toString());
                // Clears currentTransaction whatever it holds at that moment, which may be a
                // transaction started after this one.
                currentTransaction = null; // end of the transaction
            }
        };
    }

    /**
     * purchaseToken comes from the billing library's response, while the JSON comes from the
     * captured transaction. Nothing here removes the transaction from transactionPurchases. Those
     * lists change only through the query and update paths.
     */
    private ConsumeResponseListener consumeResponseListener(final GoogleTransaction transaction) {
        return new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                Utils.Log("[onConsumeResponse] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage() + " PurchaseToken: " + purchaseToken);
                // The transaction JSON reflects the state the entry had when findPurchase returned
                // it.
                monetisationEvents.OnProductConsumedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), purchaseToken, transaction.toJson().toString());
                currentTransaction = null; // end of the transaction
            }
        };
    }

    @Override
    public void initialise(Activity mainActivity, int gameId, String language) {
        this.mainActivity = mainActivity;
        this.gameId = gameId;
        this.language = language;
        this.billingClient = BillingClient.newBuilder(this.mainActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // Start connection with the billing client API
        this.billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Ends the connection before the client reference is dropped. shutdown lets tasks already
     * queued finish but rejects new ones, so getProductsDynamicStore and validatePurchase cannot
     * queue work after this.
     */
    @Override
    public void finalise() {
        // End the connection
        Utils.Log("[finalise] Ending the connection with the billing client API");
        if (this.billingClient != null) {
            this.billingClient.endConnection();
        }
        // Cleanup
        this.monetisationEvents = null;
        this.mainActivity = null;
        this.billingClient = null;
        this.currentTransaction = null;
        this.availableProducts = null;
        this.pendingPurchases = null;
        this.transactionHistory = null;
        this.transactionPurchases = null;
        this.applicationUsername = null;
        this.executor.shutdown();
    }

    @Override
    public boolean isStoreAvailable() {
        // Needs initialise to have run. It is true only while the client is connected and ready.
        return this.billingClient.isReady();
    }

    @Override
    public boolean isSubscriptionSupported() {
        // Any code other than OK, such as FEATURE_NOT_SUPPORTED, gives false.
        return this.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void queryInventory(final List<String> skuList) {
        // The cache is cleared first so the report lists only this query's products.
        // updateAvailableProducts keeps the first details seen for each SKU.
        this.availableProducts.clear();
        queryInventory(skuList, skuDetailsResponseListener);
    }

    private void queryInventory(final List<String> skuList, final SkuDetailsResponseListener responseListener) {
        queryInventory(skuList, BillingClient.SkuType.INAPP, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                updateAvailableProducts(skuDetailsList);
                // The SUBS query starts only after the INAPP one returns, with the same skuList.
                // The INAPP response code is never reported, so an INAPP failure only shows as
                // missing products.
                queryInventory(skuList, BillingClient.SkuType.SUBS, responseListener);
            }
        });
    }

    private void queryInventory(final List<String> skuList, @BillingClient.SkuType String skuType, final SkuDetailsResponseListener responseListener) {
        SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(skuType);
        this.billingClient.querySkuDetailsAsync(paramsBuilder.build(), responseListener);
    }

    @Override
    public void queryPurchases() {
        // Both lists are cleared because updatePurchases only appends. Without this step, repeated
        // queries would report duplicate entries.
        this.transactionPurchases.clear();
        this.pendingPurchases.clear();
        queryPurchases(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                updatePurchases(list);
                queryPurchases(BillingClient.SkuType.SUBS, purchasesResponseListener);
            }
        });
    }

    private void queryPurchases(@BillingClient.SkuType String skuType, final PurchasesResponseListener responseListener) {
        this.billingClient.queryPurchasesAsync(skuType, responseListener);
    }

    @Override
    public void queryPurchaseHistory() {
        // Cleared because updatePurchaseHistory only appends.
        this.transactionHistory.clear();
        queryPurchaseHistory(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                updatePurchaseHistory(purchaseHistoryRecordList);
                queryPurchaseHistory(BillingClient.SkuType.SUBS, purchaseHistoryResponseListener);
            }
        });
    }

    private void queryPurchaseHistory(@BillingClient.SkuType String skuType, final PurchaseHistoryResponseListener responseListener) {
        this.billingClient.queryPurchaseHistoryAsync(skuType, responseListener);
    }

    @Override
    public void queryPendingPurchases() {
        // Clears and refills transactionPurchases too, because updatePurchases sorts every result
        // into both lists.
        this.transactionPurchases.clear();
        this.pendingPurchases.clear();
        queryPurchases(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                Utils.Log("[onQueryPendingPurchasesResponse] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage() + " Purchases: " + list);
                updatePurchases(list);
                queryPurchases(BillingClient.SkuType.SUBS, pendingPurchasesResponseListener);
            }
        });
    }

    @Override
    public void purchaseProduct(final String productId) {
        // Only SKUs cached by an earlier inventory or initialisation query can be bought. Any
        // other SKU reports ERROR with an empty payload through the same listener that reports
        // flow results.
        if (this.availableProducts.containsKey(productId)) {
            SkuDetails skuDetails = this.availableProducts.get(productId);
            purchaseProduct(skuDetails);
        } else {
            String errorMessage = "Product not found for productId/Sku: " + productId + ". Make sure you call QueryInventory() first.";
            Utils.LogWarning(errorMessage);
            this.monetisationEvents.OnProductPurchasedListener(BillingClient.BillingResponseCode.ERROR, errorMessage, "");
        }
    }

    private void purchaseProduct(final SkuDetails skuDetails) {
        // Tags the flow with applicationUsername as the account id. It is null unless
        // setApplicationUsername was called.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(this.applicationUsername)
                .build();
        BillingResult billingResult = this.billingClient.launchBillingFlow(this.mainActivity, billingFlowParams);
        // OK only means the flow was shown. The purchase outcome arrives later through
        // purchasesUpdatedListener, so only a failed launch is reported here.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Utils.LogWarning("Failed to launch billing flow for productId/Sku: " + skuDetails.getSku() + " Error:" + billingResult.getDebugMessage());
            this.monetisationEvents.OnProductPurchasedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), "");
        }
    }

    @Override
    public void consumePurchase(final String transactionId) {
        // Returns only an unacknowledged purchased entry with this exact token. A token held only
        // in pendingPurchases leads to the ERROR branch, with an empty token and empty JSON.
        GoogleTransaction purchase = findPurchase(transactionId);
        if (purchase != null) {
            this.currentTransaction = purchase;
            consumePurchase(purchase);
        } else {
            String errorMessage = "Purchase not found to be consumed for transactionId: " + transactionId;
            Utils.LogWarning(errorMessage);
            this.monetisationEvents.OnProductConsumedListener(BillingClient.BillingResponseCode.ERROR, errorMessage, "", "");
        }
    }

    private void consumePurchase(final GoogleTransaction purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build();
        // The listener reports the result for this purchase and clears currentTransaction.
        this.billingClient.consumeAsync(consumeParams, consumeResponseListener(purchase));
    }

    @Override
    public void acknowledgePurchase(final String transactionId) {
        // Same lookup as consumePurchase. A missing or already acknowledged token reports ERROR
        // through OnTransactionFinishedListener with an empty payload.
        GoogleTransaction purchase = findPurchase(transactionId);
        if (purchase != null) {
            this.currentTransaction = purchase;
            acknowledgePurchase(purchase);
        } else {
            String errorMessage = "Purchase not found to be acknowledge for transactionId: " + transactionId;
            Utils.LogWarning(errorMessage);
            this.monetisationEvents.OnTransactionFinishedListener(BillingClient.BillingResponseCode.ERROR, errorMessage, "");
        }
    }

    private void acknowledgePurchase(final GoogleTransaction purchase) {
        String errorMessage = null;
        // Only a purchased, not yet acknowledged transaction is sent to the billing client. Every
        // other case takes the error path below.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.acknowledged) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build();
                this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener(purchase));
            } else {
                errorMessage = "Purchase of the transactionId: " + purchase.purchaseToken + " was already acknowledge";
            }
        } else {
            errorMessage = "Purchase of the transactionId: " + purchase.purchaseToken + " is at state " + purchase.purchaseState;
        }

        // On the error path no listener will run, so the failure is reported and
        // currentTransaction is cleared here at once.
        if (errorMessage != null) {
            Utils.LogWarning(errorMessage);
            this.monetisationEvents.OnTransactionFinishedListener(BillingClient.BillingResponseCode.ERROR, errorMessage, "");
            this.currentTransaction = null; // end of the transaction
        }
    }

    @Override
    public void validatePurchase(final String transactionId, final String gameTransactionId, final String receipt, final String signature, final String location) {
        // Validation shares the single worker thread with dynamic store requests, so it queues
        // behind them. The task is handed monetisationEvents, and nothing in this method reports a
        // result. The price is that of the purchase whose token is transactionId, "" if none.
        GoogleTransaction purchase = findPurchase(transactionId);
        // The price lookup runs on the caller's thread before the task is queued, so it reflects
        // transactionPurchases at this moment.
        executor.execute(new GoogleHoustonValidation(signature, receipt, purchase != null ? purchase.price : "",
                location, gameTransactionId, monetisationEvents));
    }

    @Override
    public void setApplicationUsername(String applicationUsername) {
        // Takes effect on the next purchaseProduct call. Setting it after a flow has launched does
        // not change that flow.
        this.applicationUsername = applicationUsername;
        Utils.Log("setApplicationUsername = " + this.applicationUsername);
    }

    @Override
    public void getProductsDynamicStore(int gameId, String language) {
        // Uses the given gameId and language rather than those from initialise. It neither queries
        // SKU details nor touches the cache, and it ignores the SKU list, forwarding only
        // Houston's JSON.
        executor.execute(new HoustonDynamicStore(gameId, "Google", language, new DynamicStoreEvents() {
            @Override
            public void OnProductDynamicStoreListener(int responseCode, String debugMessage, String jsonProducts, List<String> skuList) {
                monetisationEvents.OnProductDynamicStoreListener(responseCode, debugMessage, jsonProducts);
            }
        }));
    }

    /**
     * A null list leaves the cache unchanged.
     */
    private void updateAvailableProducts(final List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                Utils.Log("[Product] JSON: " + skuDetails.getOriginalJson());
                // The first details seen for a SKU win. If a SKU comes back from both the INAPP
                // and the SUBS query, the INAPP details stay.
                if (!this.availableProducts.containsKey(skuDetails.getSku())) {
                    this.availableProducts.put(skuDetails.getSku(), skuDetails);
                }
            }
        }
    }

    private ArrayList<GoogleProduct> getAvailableProducts() {
        ArrayList<GoogleProduct> products = new ArrayList<GoogleProduct>();
        // Products follow the Hashtable's key order, not the order of the query. Hashtable holds
        // no null values, so requireNonNull does not throw here.
        for (String key : this.availableProducts.keySet()) {
            SkuDetails value = this.availableProducts.get(key);
            products.add(new GoogleProduct(Objects.requireNonNull(value)));
        }
        return products;
    }

    private void updatePurchaseHistory(List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        if (purchaseHistoryRecordList != null) {
            for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                Utils.Log("[PurchaseHistoryRecord] JSON: " + purchaseHistoryRecord.getOriginalJson());
                // Each record is priced from the current cache, so records for SKUs not yet
                // queried get "".
                this.transactionHistory.add(new GoogleTransaction(purchaseHistoryRecord, getPriceBySku(purchaseHistoryRecord)));
            }
        }
    }

    private void updatePurchases(final List<Purchase> purchaseList) {
        // A null list adds nothing.
        if (purchaseList == null) return;
        for (Purchase purchase : purchaseList) {
            Utils.Log("[Purchase] JSON: " + purchase.getOriginalJson());
            // Any state other than PURCHASED goes to the pending list.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                this.transactionPurchases.add(new GoogleTransaction(purchase, getPriceBySku(purchase)));
            } else { // Pending
                this.pendingPurchases.add(new GoogleTransaction(purchase, getPriceBySku(purchase)));
            }
        }
    }

    private GoogleTransaction findPurchase(final String transactionId) {
        // Linear search in list order, returning the first match. Duplicate entries from repeated
        // updates still resolve to the earliest one.
        for (GoogleTransaction purchase : this.transactionPurchases) {
            if (purchase.purchaseToken.equals(transactionId) && !purchase.acknowledged) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Prices a record by its first SKU only, so a record with several SKUs gets the first one's
     * price. A null or empty SKU list gives "".
     */
    private String getPriceBySku(PurchaseHistoryRecord purchase) {
        if (purchase.getSkus() != null && purchase.getSkus().size() > 0) {
            return getPriceBySku(purchase.getSkus().get(0));
        }
        return "";
    }

    /**
     * Mirrors the PurchaseHistoryRecord overload for Purchase, with the same first-SKU rule and ""
     * when there are no SKUs.
     */
    private String getPriceBySku(Purchase purchase) {
        if (purchase.getSkus() != null && purchase.getSkus().size() > 0) {
            return getPriceBySku(purchase.getSkus().get(0));
        }
        return "";
    }

    /**
     * Returns the store's formatted price string from the cached details, or "" for a SKU not
     * cached, such as before any inventory query.
     */
    private String getPriceBySku(String skuId) {
        if (this.availableProducts.containsKey(skuId)) {
            SkuDetails skuDetails = this.availableProducts.get(skuId);
            return Objects.requireNonNull(skuDetails).getPrice();
        }
        return "";
    }

    /**
     * Serialises products into a JSON array string. An empty list gives "[]".
     */
    private String ConvertProductsToJsonString(ArrayList<GoogleProduct> products) {
        JSONArray jProducts = new JSONArray();
        for (final GoogleProduct product : products) {
            jProducts.put(product.toJson());
        }
        return jProducts.toString();
    }

    /**
     * Serialises transactions the same way. An empty list gives "[]", which is the payload
     * listeners see when no purchases came back.
     */
    private String ConvertTransactionsToJsonString(ArrayList<GoogleTransaction> transactions) {
        JSONArray jPurchases = new JSONArray();
        for (final GoogleTransaction purchase : transactions) {
            jPurchases.put(purchase.toJson());
        }
        return jPurchases.toString();
    }
}

package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import java.util.List;

/**
 * Store billing operations. Call initialise before any other method and finalise at the end.
 * Methods return nothing: results arrive later through the monetisation event callbacks as a
 * response code, a debug message and a JSON payload. In the Google implementation, consume and
 * acknowledge need the transaction id to match a purchase found by an earlier purchase query or
 * purchase update.
 */
public interface IBillingService {
    /**
     * Initialisation of the Billing API with config settings
     *
     * @param mainActivity Activity Context used for the billing API
     * @param gameId       ID of the game integrating the Monetisation Core (from Houston)
     * @param language     Language used to get localised products price
     */
    void initialise(Activity mainActivity, int gameId, String language);

    /**
     * Clean up the activity and service objects
     */
    void finalise();

    /**
     * Check if the billing service is available
     *
     * @return A boolean value indicating true or false if the billing service is available
     */
    boolean isStoreAvailable();

    /**
     * Check if the manage subscription feature is supported on the device
     *
     * @return A boolean value indicating true or false if the manage subscription feature is supported
     */
    boolean isSubscriptionSupported();

    /**
     * Set the application username for the purchase account id
     *
     * @param applicationUsername Username in your game to tag the purchase with
     */
    void setApplicationUsername(String applicationUsername);

    /**
     * Request a list of available products via the monetisationEvents.
     *
     * @param productsList List of product skus
     */
    void queryInventory(List<String> productsList);

    /**
     * Queries the list of completed purchases via the monetisationEvents.
     */
    void queryPurchases();

    /**
     * Queries the list of transactions history via the monetisationEvents.
     */
    void queryPurchaseHistory();

    /**
     * Queries the list of pending purchases via the monetisationEvents.
     */
    void queryPendingPurchases();

    /**
     * Triggers a purchase ui from the store for an indicated productId/sku.
     *
     * @param productId Product which is to be purchased
     */
    void purchaseProduct(String productId);

    /**
     * Find a purchase with the transactionId, consume it and finish the transaction.
     *
     * @param transactionId Transaction number that relates to a consumable - i.e. The purchase
     */
    void consumePurchase(String transactionId);

    /**
     * Find a purchase with the transactionId, acknowledge it and finish the transaction.
     *
     * @param transactionId Transaction number that relates to the purchase
     */
    void acknowledgePurchase(String transactionId);

    /**
     * Validate game receipt with Houston Server
     *
     * @param transactionId     Transaction identification number
     * @param gameBundleId      The game's base64 public key, which the shop checks the signature with
     * @param purchaseToken     Purchase receipt number
     * @param purchaseSignature Purchase receipt signature hash
     * @param userId            The local user identification number
     */
    void validatePurchase(String transactionId, String gameBundleId, String purchaseToken, String purchaseSignature, String userId);

    /**
     * Get dynamic store products with some local prices (depending on the language)
     *
     * @param gameId   ID of the game integrating the Monetisation Core (from Houston)
     * @param language Language used to get localised products price
     */
    void getProductsDynamicStore(int gameId, String language);
}

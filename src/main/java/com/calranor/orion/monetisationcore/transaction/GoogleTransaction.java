/*
 * Flattens either a live Purchase or a PurchaseHistoryRecord into one transaction shape. It then
 * serialises that shape into the JSON the game gets in purchase, pending, history, consume and
 * acknowledge events. Both public constructors pass the shared fields through the private one, and
 * the Purchase constructor then adds the fields only a live purchase has. The price does not come
 * from the store record: the caller passes it in, and the tests show it taken from the inventory
 * queried earlier.
 */
package com.calranor.orion.monetisationcore.transaction;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder of one purchase or history record. Only the first SKU is kept as productId.
 * originalJson and signature are the receipt and signature that validatePurchase sends.
 */
public class GoogleTransaction {

    public String orderId;
    public String productId;
    public String purchaseToken;
    public long purchaseTime;
    public int purchaseState;
    public boolean acknowledged;
    public boolean autoRenewing;
    public String price;
    public String originalJson;
    public String signature;

    public GoogleTransaction(Purchase purchase, String price) {
        // The guard avoids get(0) on an empty SKU list, which would throw. productId is then null,
        // and toJson leaves the key out.
        this(purchase.getSkus().isEmpty() ? null : purchase.getSkus().get(0), purchase.getPurchaseToken(),
                purchase.getPurchaseTime(), price, purchase.getOriginalJson(), purchase.getSignature());
        // These fields are set after this(...) because a delegating constructor call has to be the
        // first statement.
        this.orderId = purchase.getOrderId();
        // This holds the library's PurchaseState constant, not the raw JSON number. The test
        // writes 4 into a pending purchase's JSON and reads back Purchase.PurchaseState.PENDING.
        this.purchaseState = purchase.getPurchaseState();
        this.acknowledged = purchase.isAcknowledged();
        this.autoRenewing = purchase.isAutoRenewing();
    }

    /**
     * A history record has no order id, state or acknowledgement: those keep their defaults.
     */
    public GoogleTransaction(PurchaseHistoryRecord record, String price) {
        this(record.getSkus().isEmpty() ? null : record.getSkus().get(0), record.getPurchaseToken(),
                record.getPurchaseTime(), price, record.getOriginalJson(), record.getSignature());
    }

    private GoogleTransaction(String productId, String purchaseToken, long purchaseTime, String price,
                              String originalJson, String signature) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.price = price;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    /**
     * For a history record, orderId stays null, so the key is absent. purchaseState, acknowledged
     * and autoRenewing are still written, with their defaults 0, false and false.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("productId", productId);
            json.put("purchaseToken", purchaseToken);
            // This is the store's purchase time in epoch milliseconds, passed through unconverted.
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseState", purchaseState);
            json.put("acknowledged", acknowledged);
            json.put("autoRenewing", autoRenewing);
            json.put("price", price);
            json.put("originalJson", originalJson);
            json.put("signature", signature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}

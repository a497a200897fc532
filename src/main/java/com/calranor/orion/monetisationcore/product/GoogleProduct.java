/*
 * Snapshot of one store product, copied field by field from SkuDetails when constructed and
 * serialised into the objects of the inventory event's JSON array. Each JSON key matches a public
 * field name, and currencyIso holds the store's price currency code.
 */
package com.calranor.orion.monetisationcore.product;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder filled from the store's product details. The price is the store's formatted price.
 */
public class GoogleProduct implements IProduct {

    public String productId;
    public String type;
    public String title;
    public String description;
    public String price;
    public String currencyIso;

    public GoogleProduct(SkuDetails skuDetails) {
        this.productId = skuDetails.getSku();
        this.type = skuDetails.getType();
        this.title = skuDetails.getTitle();
        this.description = skuDetails.getDescription();
        // This is the store's display price string, e.g. "€1.99" in the tests, not a number, so
        // the game must not parse it as an amount.
        this.price = skuDetails.getPrice();
        this.currencyIso = skuDetails.getPriceCurrencyCode();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The game and the tests read these exact keys, e.g.
            // products.get("gems").getString("price"). A null field drops its key, because
            // org.json's put removes a key whose value is null.
            json.put("productId", productId);
            json.put("type", type);
            json.put("title", title);
            json.put("description", description);
            json.put("price", price);
            json.put("currencyIso", currencyIso);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}

/*
 * Holds one store product as public string fields, filled by HoustonDynamicStore from the server's
 * JSON. toJson writes the fields back out under camelCase keys for the DynamicStoreEvents
 * listener.
 */
package com.calranor.orion.monetisationcore.product;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonProduct implements IProduct {

    public String productId;
    public String type;
    public String title;
    public String tier;
    public String currency;
    public String currencySymbol;
    public String currencyIso;
    public String price;

    /**
     * org.json drops a key whose value is null, so fields that were never set are left out of the
     * object rather than written as null.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("type", type);
            json.put("title", title);
            json.put("tier", tier);
            json.put("currency", currency);
            json.put("currencySymbol", currencySymbol);
            json.put("currencyIso", currencyIso);
            json.put("price", price);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}

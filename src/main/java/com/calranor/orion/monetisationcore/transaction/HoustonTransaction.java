/*
 * Holds the outcome of validating a receipt with the shop and serialises it for
 * OnValidatePurchaseListener. The caller fills the public fields directly, since there is no
 * constructor logic. In the test, houstonTransactionId comes out equal to the receipt's orderId
 * and autoRenewing is copied from the receipt.
 */
package com.calranor.orion.monetisationcore.transaction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain holder of the shop's validation answer. Fields not present in the response keep their
 * defaults.
 */
public class HoustonTransaction {

    public String houstonTransactionId;
    public String expiresDate;
    public String renewalStatus;
    public boolean expired;
    public boolean autoRenewing;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Null string fields drop out of the JSON. The two booleans are always written, as
            // false when they were never set.
            json.put("houstonTransactionId", houstonTransactionId);
            json.put("expiresDate", expiresDate);
            json.put("renewalStatus", renewalStatus);
            json.put("expired", expired);
            json.put("autoRenewing", autoRenewing);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}

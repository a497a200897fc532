/*
 * Common shape for store products: each can turn itself into the JSON object that goes into the
 * game's product events.
 */
package com.calranor.orion.monetisationcore.product;

import org.json.JSONObject;

public interface IProduct {

    JSONObject toJson();

}

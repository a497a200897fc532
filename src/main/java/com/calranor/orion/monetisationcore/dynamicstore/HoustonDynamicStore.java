/*
 * Fetches a store catalogue with a GET request built from the game id, portal and language code.
 * The endpoint is the production or debug one, chosen by Utils.isEnableDebug(). run() reads the
 * body as a JSON array and turns each element into a HoustonProduct. It then writes the products
 * back out as a JSON array string and collects their ids in the same order. Both go to the
 * DynamicStoreEvents listener. run() is the only entry point; it does the network call and the
 * callback on whatever thread runs it.
 */
package com.calranor.orion.monetisationcore.dynamicstore;

import android.net.TrafficStats;

import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.product.HoustonProduct;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HoustonDynamicStore implements Runnable {

    /**
     * The three placeholders are filled in order by String.format in createConnection: %d takes
     * gameId, the first %s takes portal, the second takes languageCode.
     */
    private final String houstonProdUrl = "https://shop-api.example/store/v2/packs.php?product=%d&portal=%s&language=%s"; // products
    private final String houstonDevUrl = "https://shop-api-dev.example/store/v2/packs.php?product=%d&portal=%s&language=%s"; // products
    /**
     * Tag given to TrafficStats so this thread's traffic is counted under it; it differs from the
     * 4242 used by GoogleHoustonValidation, so the two request types can be told apart.
     */
    private final int THREAD_ID = 4243;

    private final int gameId;
    private final String portal;
    private final String languageCode;
    private final DynamicStoreEvents dynamicStoreEvents;

    public HoustonDynamicStore(final int gameId, final String portal, final String languageCode,
                               final DynamicStoreEvents dynamicStoreEvents) {
        this.gameId = gameId;
        this.portal = portal;
        // A null language becomes "en"; portal gets no default, and String.format renders a null
        // portal as the text "null".
        this.languageCode = languageCode != null ? languageCode : "en";
        this.dynamicStoreEvents = dynamicStoreEvents;
    }

    /**
     * The debug flag is read on every call, so the endpoint follows its value at request time.
     */
    private String getHoustonUrl() {
        String houstonUrl = houstonProdUrl;
        if (Utils.isEnableDebug()) {
            houstonUrl = houstonDevUrl;
        }
        return houstonUrl;
    }

    private HttpURLConnection createConnection() throws Exception{
        // Example: gameId 12, portal "gp" and language "fr" give a URL ending in
        // "?product=12&portal=gp&language=fr".
        String houstonUrl = String.format(getHoustonUrl(), gameId, portal, languageCode);
        Utils.Log("[HoustonDynamicStore] request: " + houstonUrl);
        URL url = new URL(houstonUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        // Both timeouts are in milliseconds: 10 s to wait for data, 15 s to connect.
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(15000);
        return connection;
    }

    /**
     * Lines are joined with no separator, which JSON parsing tolerates. The reader decodes with
     * the platform default charset, which is UTF-8 on Android.
     */
    private JSONArray getJsonResponse(final InputStream inputStream) throws Exception {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        // read the response
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            sb.append(line);
        }
        Utils.Log("[HoustonDynamicStore] response: " + sb.toString());
        // Throws if the body is not a JSON array, for example an error object. run() then reports
        // it as code 6.
        return new JSONArray(sb.toString());
    }

    /**
     * Every key is optional; a missing key leaves that field unset. The server key
     * "currency_sigle" fills currencySymbol.
     */
    private HoustonProduct createHoustonProduct(JSONObject jsonChildObject) throws Exception {
        HoustonProduct houstonProduct = new HoustonProduct();
        if (jsonChildObject.has("id")) {
            houstonProduct.productId = jsonChildObject.getString("id");
        }

        if (jsonChildObject.has("type")) {
            houstonProduct.type = jsonChildObject.getString("type");
        }

        if (jsonChildObject.has("title")) {
            houstonProduct.title = jsonChildObject.getString("title");
        }

        if (jsonChildObject.has("tier")) {
            houstonProduct.tier = jsonChildObject.getString("tier");
        }

        if (jsonChildObject.has("currency")) {
            houstonProduct.currency = jsonChildObject.getString("currency");
        }

        if (jsonChildObject.has("currency_sigle")) {
            houstonProduct.currencySymbol = jsonChildObject.getString("currency_sigle");
        }

        if (jsonChildObject.has("currency_iso")) {
            houstonProduct.currencyIso = jsonChildObject.getString("currency_iso");
        }

        if (jsonChildObject.has("price")) {
            houstonProduct.price = jsonChildObject.getString("price");
        }
        return houstonProduct;
    }

    /**
     * getJSONObject throws on any element that is not an object, which fails the whole fetch with
     * code 6. An empty array gives an empty list, so the listener gets "[]" and no ids.
     */
    private ArrayList<HoustonProduct> createProductList(JSONArray arrayResponse) throws Exception {
        ArrayList<HoustonProduct> houstonPacks = new ArrayList<>();
        for (int i = 0; i < arrayResponse.length(); i++) {
            JSONObject jproduct = arrayResponse.getJSONObject(i);
            if (jproduct != null) {
                HoustonProduct houstonProduct = createHoustonProduct(jproduct);
                houstonPacks.add(houstonProduct);
            }
        }
        return houstonPacks;
    }

    /**
     * The output uses the keys written by HoustonProduct.toJson, not the server's keys; for
     * example "currency_sigle" comes out as "currencySymbol".
     */
    private String convertJsonString(ArrayList<HoustonProduct> houstonPacks) {
        // convert to json string
        JSONArray jarray = new JSONArray();
        for (HoustonProduct product : houstonPacks) {
            jarray.put(product.toJson());
        }
        return jarray.toString();
    }

    /**
     * Ids line up by index with the products in the JSON string; a product without an "id" adds a
     * null entry.
     */
    private ArrayList<String> getProductIds(ArrayList<HoustonProduct> houstonPacks) {
        ArrayList<String> productIds = new ArrayList<>();
        for (HoustonProduct product : houstonPacks) {
            productIds.add(product.productId);
        }
        return productIds;
    }

    @Override
    public void run() {
        // The tag applies to sockets opened on this thread afterwards, so it is set before the
        // connection is created.
        TrafficStats.setThreadStatsTag(THREAD_ID);
        try {
            // open a URL connection
            HttpURLConnection connection = createConnection();

            connection.connect();
            // HttpURLConnection throws here for an HTTP status of 400 or above, so a server error
            // reaches the catch as code 6.
            InputStream inputStream = connection.getInputStream();
            JSONArray arrayResponse = getJsonResponse(inputStream);
            ArrayList<HoustonProduct> houstonPacks = createProductList(arrayResponse);
            String jsonString = convertJsonString(houstonPacks);
            ArrayList<String> productIds = getProductIds(houstonPacks);
            // The listener gets 0 only when every step succeeded. On any exception it gets 6 and
            // the exception's message, with "" and no ids.
            dynamicStoreEvents.OnProductDynamicStoreListener(0, "", jsonString, productIds);
            connection.disconnect();
        } catch (Exception ex) {
            // getMessage() can be null, so the listener may get a null error message.
            Utils.LogError("[dynamicStore] Exception: " + ex.getMessage());
            dynamicStoreEvents.OnProductDynamicStoreListener(6, ex.getMessage(), "", new ArrayList<String>());
        }
    }
}

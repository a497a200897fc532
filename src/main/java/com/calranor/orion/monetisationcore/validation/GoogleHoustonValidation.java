/*
 * Sends a Google Play purchase to a validation endpoint and reports the verdict. The data sent is
 * the receipt JSON, signature, price, device id and public key, as an "&"-joined POST body. The
 * endpoint is the release or debug one, chosen by Utils.isEnableDebug(). run() reads a JSON object
 * reply and takes the result code and message from it. It builds a HoustonTransaction from the
 * first order, the renewal data and a transaction-id response header. The listener gets the
 * server's code, message and transaction JSON, or 6, the exception message and "" when any step
 * throws.
 */
package com.calranor.orion.monetisationcore.validation;

import android.net.TrafficStats;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.transaction.HoustonTransaction;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleHoustonValidation implements Runnable {

    private final String houstonGoogleReleaseUrl = "https://shop-api.example/partners/google/"; // google validation
    private final String houstonGoogleDevUrl = "https://shop-api-dev.example/partners/google/"; // google validation
    /**
     * Traffic stats tag for this thread, distinct from the dynamic store's 4243.
     */
    private final int THREAD_ID = 4242;

    private final String signature;
    private final String originalJson;
    private final String price;
    private final String deviceId;
    private final String publicKey;
    private final MonetisationEvents monetisationEvents;

    public GoogleHoustonValidation(final String signature, final String originalJson,
                                   final String price, final String deviceId, final String publicKey,
                                   final MonetisationEvents monetisationEvents) {
        this.signature = signature;
        this.originalJson = originalJson;
        this.price = price;
        this.deviceId = deviceId;
        this.publicKey = publicKey;
        this.monetisationEvents = monetisationEvents;
    }

    private String getHoustonUrl() {
        String houstonUrl = houstonGoogleReleaseUrl;
        if (Utils.isEnableDebug() ) {
            houstonUrl = houstonGoogleDevUrl;
        }
        return houstonUrl;
    }

    /**
     * Pairs are joined in a fixed order and values are inserted exactly as given. Example: price
     * "0.99" and deviceId "d1" give
     * "action=transaction&price=0.99&publickey=…&signature=…&receipt=…&deviceid=d1". The full
     * body, signature and receipt included, goes to the log.
     */
    private String buildRequestData() throws Exception {
        String requestData = "action=transaction&" +
                "price=" + price + "&" +
                "publickey=" + publicKey + "&" +
                "signature=" + signature + "&" +
                "receipt=" + originalJson + "&" +
                "deviceid=" + deviceId;
        Utils.Log("[GoogleHoustonValidation] requestData: " + requestData);
        return requestData;
    }

    /**
     * setDoOutput(true) and POST are needed because run() writes the request body to this
     * connection.
     */
    private HttpURLConnection createConnection() throws Exception {
            URL url = new URL(getHoustonUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            return connection;
    }

    /**
     * The body must parse as a JSON object; an array or an empty body throws and run() reports 6.
     */
    private JSONObject getJsonResponse(final InputStream inputStream) throws Exception
    {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        // read the response
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            sb.append(line);
        }
        Utils.Log("getJsonResponse: " + sb.toString());
        return new JSONObject(sb.toString());
    }

    /**
     * Only the first entry of "orders" is read; any later orders are ignored, and an empty array
     * leaves the order fields untouched. expired becomes true only for the exact string "yes";
     * "no", "Yes" or any other value give false.
     */
    private HoustonTransaction createHoustonTransaction(JSONObject houstonResponse) throws Exception {
        HoustonTransaction houstonTransaction = new HoustonTransaction();
        if (houstonResponse.has("orders")) {
            JSONArray orders = houstonResponse.getJSONArray("orders");
            if (orders.length() > 0) {
                JSONObject order = orders.getJSONObject(0);
                if (order.has("expires_date")) {
                    houstonTransaction.expiresDate = order.getString("expires_date");
                }
                if (order.has("expired")) {
                    String expired = order.getString("expired");
                    houstonTransaction.expired = expired.equals("yes");
                }
                if (order.has("autoRenewing")) {
                    houstonTransaction.autoRenewing = order.getBoolean("autoRenewing");
                }
            }
        }
        if (houstonResponse.has("renewal_data")) {
            JSONObject renewalData = houstonResponse.getJSONObject("renewal_data");
            if (renewalData.has("status")) {
                houstonTransaction.renewalStatus = renewalData.getString("status");
            }
        }
        return houstonTransaction;
    }

        @Override
        public void run()
        {
            // Set before the connection is opened so its socket carries the tag.
            TrafficStats.setThreadStatsTag(THREAD_ID);
            try {
                // open a URL connection
                HttpURLConnection connection = createConnection();

                connection.connect();
                DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

                // send the request data to the server
                dataOutputStream.writeBytes(buildRequestData());
                dataOutputStream.flush();
                // The body must be fully written and closed before getInputStream() below, which
                // sends the request and waits for the reply.
                dataOutputStream.close();

                JSONObject jsonResponse = getJsonResponse(connection.getInputStream());
                // "code" and "code_str" are required. If either is missing the call throws, and the
                // catch reports 6 with the exception's message.
                int errorCode = jsonResponse.getInt("code");
                String errorMessage = jsonResponse.getString("code_str");
                // A non-zero server code is not treated as an error here: it is passed through
                // unchanged, and the transaction is still built and sent.
                HoustonTransaction htransaction = createHoustonTransaction(jsonResponse);
                // getHeaderField returns null when the header is absent, leaving the id null.
                htransaction.houstonTransactionId = connection.getHeaderField("ubisoft-transaction-id");
                String htransactionString = htransaction.toJson().toString();
                Utils.Log("[GoogleHoustonValidation] houstonTransaction: " + htransactionString + " errorCode: " + errorCode + " errorMessage: " + errorMessage);
                // If the listener itself throws, control reaches the catch below and the listener
                // is called a second time, with 6.
                monetisationEvents.OnValidatePurchaseListener(errorCode, errorMessage, htransactionString);
                connection.disconnect();
            } catch (Exception e) {
                Utils.LogError("[validatePurchase] Exception: " + e.getMessage());
                // getMessage() can be null, so the message passed on may be null.
                monetisationEvents.OnValidatePurchaseListener(6, e.getMessage(), "");
            }
        }

}

/*
 * Runs one session against GoogleBillingService and NetworkRequestExecutor, with a local shop
 * server that is started first and stopped in finally. Each call is followed by await for the
 * matching event: the anonymous MonetisationEvents prints the event and queues its name, and await
 * pumps Robolectric's main looper until that name is dequeued or the timeout passes. The dynamic
 * store's answer supplies the product ids that inventory and the purchase use later, so the order
 * of calls in run matters.
 */
package com.calranor.orion.monetisationcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calranor.orion.monetisationcore.billing.GoogleBillingService;
import com.calranor.privacycore.NetworkRequestEvents;
import com.calranor.privacycore.NetworkRequestExecutor;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import shopapi.ShopApiServer;

/**
 * Does the game's part with the library's real classes, Robolectric being the Android host, and
 * prints each event as it arrives. It is no test (surefire's patterns don't match its name); run it
 * with mvn -B test -Dtest=MonetisationExample and, optionally, -Dgame -Dlanguage -Duser -Durl
 * -DtransactionId -DpublicKey -Dreceipt -Dsignature.
 */
@RunWith(RobolectricTestRunner.class)
public class MonetisationExample {

    /**
     * Applies to each await separately, in milliseconds. A missing event only prints a notice, and
     * the run goes on to the next step.
     */
    private static final long TIMEOUT_MS = 20000;
    /**
     * A concurrent queue, because listener calls may come from another thread while the test
     * thread polls for them.
     */
    private final ConcurrentLinkedQueue<String> arrived = new ConcurrentLinkedQueue<>();
    /**
     * OnProductDynamicStoreListener fills this list, and queryInventory and purchaseProduct read
     * it afterwards. It stays empty when the answer holds no product ids.
     */
    private final List<String> productIds = new ArrayList<>();

    /**
     * Each arrival is queued separately, so two events with the same name satisfy two awaits.
     */
    private void event(String name, int code, String message, String payload) {
        System.out.println("[event] " + name + " code=" + code + " message=" + message + " payload=" + payload);
        arrived.add(name);
    }

    /** Idles the main looper until the event arrives; says so when it never does. */
    private void await(String name) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        // remove takes out one occurrence and returns false while the name has not arrived. An
        // event that came before await was called therefore still counts.
        while (!arrived.remove(name)) {
            if (System.currentTimeMillis() > deadline) {
                System.out.println("[missing] " + name + " never came within " + TIMEOUT_MS / 1000 + " s");
                return;
            }
            // Robolectric's main looper runs posted tasks only when it is idled. Without this,
            // callbacks posted there would never fire and every await would time out.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives other threads time between idles instead of spinning.
            Thread.sleep(50);
        }
    }

    /**
     * Every listener only prints and records through event, except the dynamic-store listener,
     * which also collects product ids.
     */
    private final MonetisationEvents events = new MonetisationEvents() {
        public void OnInitialisedListener(int code, String message, String json) { event("OnInitialisedListener", code, message, json); }
        public void OnInventoryReceivedListener(int code, String message, String json) { event("OnInventoryReceivedListener", code, message, json); }
        public void OnProductPurchasedListener(int code, String message, String json) { event("OnProductPurchasedListener", code, message, json); }
        public void OnPurchasesListener(int code, String message, String json) { event("OnPurchasesListener", code, message, json); }
        public void OnPendingPurchasesListener(int code, String message, String json) { event("OnPendingPurchasesListener", code, message, json); }
        public void OnPurchaseHistoryListener(int code, String message, String json) { event("OnPurchaseHistoryListener", code, message, json); }
        public void OnTransactionFinishedListener(int code, String message, String json) { event("OnTransactionFinishedListener", code, message, json); }
        public void OnValidatePurchaseListener(int code, String message, String json) { event("OnValidatePurchaseListener", code, message, json); }
        public void OnProductConsumedListener(int code, String message, String token, String json) {
            event("OnProductConsumedListener", code, message, "token=" + token + " " + json);
        }
        public void OnProductDynamicStoreListener(int code, String message, String json) {
            try {
                // The payload is expected to be an array of objects with productId. A failure
                // payload of "" or a missing key ends in the catch, and productIds keeps whatever
                // was added before the exception.
                JSONArray packs = new JSONArray(json);
                for (int i = 0; i < packs.length(); i++) {
                    productIds.add(packs.getJSONObject(i).getString("productId"));
                }
            } catch (Exception e) {
                System.out.println("[example] no product ids in the dynamic store's answer: " + e);
            }
            // event is called after the ids are collected, so a returning await guarantees
            // productIds is complete.
            event("OnProductDynamicStoreListener", code, message, json);
        }
    };

    @Test
    public void run() throws Exception {
        // Each default can be overridden with a -D system property of the same name.
        int game = Integer.getInteger("game", 12);
        String language = System.getProperty("language", "en");
        String user = System.getProperty("user", "player-1");
        String url = System.getProperty("url", "https://shop-api.example/store/v2/packs.php?product=" + game + "&portal=Google&language=" + language);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server must be running before initialise, because initialising with a nonzero game
        // fetches the shop's product ids. The test shows that fetch failing with code 6 when no
        // shop is running.
        ShopApiServer shop = ShopApiServer.start();
        try {
            GoogleBillingService billing = new GoogleBillingService(events);
            billing.setApplicationUsername(user);
            billing.initialise(activity, game, language);
            await("OnInitialisedListener");
            // Both values read the billing client's live state, so they are printed only after
            // initialisation has reported.
            System.out.println("[example] isStoreAvailable=" + billing.isStoreAvailable() + " isSubscriptionSupported=" + billing.isSubscriptionSupported());

            billing.getProductsDynamicStore(game, language);
            await("OnProductDynamicStoreListener");
            // Uses the ids gathered from the dynamic store. purchaseProduct below needs this
            // inventory and reports code 6 without it.
            billing.queryInventory(productIds);
            await("OnInventoryReceivedListener");
            billing.queryPurchases();
            await("OnPurchasesListener");
            billing.queryPendingPurchases();
            await("OnPendingPurchasesListener");
            billing.queryPurchaseHistory();
            await("OnPurchaseHistoryListener");
            // Skipped when the dynamic store gave no ids, because get(0) would throw.
            if (!productIds.isEmpty()) {
                billing.purchaseProduct(productIds.get(0));
                await("OnProductPurchasedListener");
            }

            // Arrays.asList accepts null elements, so contains(null) skips validation unless all
            // four properties were given.
            List<String> validation = Arrays.asList(System.getProperty("transactionId"), System.getProperty("publicKey"),
                    System.getProperty("receipt"), System.getProperty("signature"));
            if (!validation.contains(null)) {
                billing.validatePurchase(validation.get(0), validation.get(1), validation.get(2), validation.get(3), user);
                await("OnValidatePurchaseListener");
            }

            // run is called directly, so the request executes on the test thread. 1L and 2L come
            // back through OnResponseReceived; the last two arguments are passed as given.
            new NetworkRequestExecutor(true, new NetworkRequestEvents() {
                public void OnResponseReceived(long callback, long state, int code, String body, String[] headers) {
                    event("OnResponseReceived", code, "headers=" + Arrays.toString(headers), body);
                }
            }, 1L, 2L, url, "GET", new String[] {}, 15, null).run();
            await("OnResponseReceived");

            // Last step, because finalise ends the billing client's connection, which the test
            // verifies via endConnection.
            billing.finalise();
            System.out.println("[example] finalised");
        } finally {
            // Kept in finally so the local server stops even when a step throws.
            shop.stop();
        }
    }
}

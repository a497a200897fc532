/*
 * Unit tests for GoogleBillingService's public calls. setUp mocks BillingClient's static
 * newBuilder so that any service built in a test gets one shared Mockito client. It then creates a
 * Robolectric activity and initialises a service with game 0. The helpers build real SkuDetails,
 * Purchase and BillingResult objects from JSON and install answers that call the service's
 * listeners before the store call returns, so those events can be verified straight away. Calls
 * that reach the shop finish later and are verified with Mockito timeouts against a ShopApiServer
 * that each such test starts and tearDown stops.
 */
package com.calranor.orion.monetisationcore.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.notNull;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.Activity;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shopapi.ShopApiServer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's calls into GoogleBillingService, with Mockito playing the Play Store: every store
 * answer below comes from this test's own data. The shop calls reach the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingServiceTest {

    /**
     * A static mock stays registered on the thread that created it until it is closed, so tearDown
     * has to close it before the next setUp registers another.
     */
    private MockedStatic<BillingClient> billingClientStatic;
    private BillingClient client;
    private BillingClient.Builder builder;
    private MonetisationEvents events;
    private GoogleBillingService service;
    private Activity activity;
    /**
     * Null unless a test starts the shop. Tests that stop it early reset it to null so tearDown
     * does not stop it a second time.
     */
    private ShopApiServer shop;

    @Before
    public void setUp() {
        client = mock(BillingClient.class);
        // RETURNS_SELF makes every builder setter return the builder, so the service's chained
        // calls reach build() and can be verified afterwards, e.g. setListener and
        // enablePendingPurchases.
        builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        when(builder.build()).thenReturn(client);
        billingClientStatic = mockStatic(BillingClient.class);
        // Every newBuilder call in the test, including the one from a second service, returns this
        // builder and therefore the same client. That is why startConnection counts add up across
        // services.
        billingClientStatic.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        events = mock(MonetisationEvents.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = new GoogleBillingService(events);
        // initialise already calls startConnection and setListener on the mocks. Tests capture
        // those listeners later and drive them by hand.
        service.initialise(activity, 0, "en");
    }

    @After
    public void tearDown() {
        billingClientStatic.close();
        if (shop != null) {
            shop.stop();
        }
    }

    /**
     * The service passes code and debug message through unchanged, as the assertions on (3,
     * "Billing service unavailable on device.") and (7, "Item already owned") show.
     */
    static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /**
     * SkuDetails parses the store's JSON keys: price_currency_code becomes getPriceCurrencyCode,
     * which GoogleProduct stores as currencyIso.
     */
    static SkuDetails details(String sku, String type, String price) throws Exception {
        return new SkuDetails(new JSONObject().put("productId", sku).put("type", type).put("title", sku + " title")
                .put("description", sku + " text").put("price", price).put("price_currency_code", "EUR").toString());
    }

    /**
     * Every purchase shares one purchaseTime and starts unacknowledged. Its signature is "sig-"
     * plus the token, so assertions can predict it.
     */
    static Purchase purchase(String order, String sku, String token, int state) throws Exception {
        // The purchase JSON codes PENDING as 4, which Purchase reads back as PurchaseState.PENDING.
        return new Purchase(new JSONObject().put("orderId", order).put("productId", sku).put("purchaseToken", token)
                .put("purchaseTime", 1700000000000L).put("purchaseState", state == Purchase.PurchaseState.PENDING ? 4 : 0)
                .put("acknowledged", false).toString(), "sig-" + token);
    }

    /** Plays the store for querySkuDetailsAsync: INAPP and SUBS answer from the given lists. */
    void storeSkus(List<SkuDetails> inapp, List<SkuDetails> subs) {
        // The listener is called before querySkuDetailsAsync returns, so the service's inventory
        // is filled by the time the next line of the test runs.
        doAnswer(call -> {
            SkuDetailsParams params = call.getArgument(0);
            // Only the SKU type picks the reply, not the SKUs requested. The service sends one
            // query per type, and each test's two lists decide what comes back.
            boolean isInapp = params.getSkuType().equals(BillingClient.SkuType.INAPP);
            ((SkuDetailsResponseListener) call.getArgument(1)).onSkuDetailsResponse(result(0, ""), isInapp ? inapp : subs);
            return null;
        }).when(client).querySkuDetailsAsync(any(), any());
    }

    /** Plays the store for queryPurchasesAsync: INAPP and SUBS answer from the given lists. */
    void storePurchases(List<Purchase> inapp, List<Purchase> subs) {
        doAnswer(call -> {
            // The first argument is the SKU type string, either INAPP or SUBS.
            boolean isInapp = call.getArgument(0).equals(BillingClient.SkuType.INAPP);
            ((PurchasesResponseListener) call.getArgument(1)).onQueryPurchasesResponse(result(0, ""), isInapp ? inapp : subs);
            return null;
        }).when(client).queryPurchasesAsync(anyString(), any());
    }

    /**
     * Indexes a JSON array of objects by one string key. The size assertion fails on a repeated
     * key, which is how the tests check that nothing is reported twice.
     */
    static Map<String, JSONObject> byKey(String json, String key) throws Exception {
        JSONArray array = new JSONArray(json);
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            map.put(array.getJSONObject(i).getString(key), array.getJSONObject(i));
        }
        assertEquals("one entry per " + key, array.length(), map.size());
        return map;
    }

    /**
     * The verification captures the String argument, and the captured value is returned. If the
     * matching call happened more than once, getValue yields the most recent capture.
     */
    String captured(java.util.function.Consumer<ArgumentCaptor<String>> verification) {
        ArgumentCaptor<String> json = ArgumentCaptor.forClass(String.class);
        verification.accept(json);
        return json.getValue();
    }

    /**
     * verify with no count expects exactly one startConnection, so this helper only works while a
     * single service has connected.
     */
    BillingClientStateListener connection() {
        ArgumentCaptor<BillingClientStateListener> listener = ArgumentCaptor.forClass(BillingClientStateListener.class);
        verify(client).startConnection(listener.capture());
        return listener.getValue();
    }

    @Test
    public void initialiseWithoutGameReportsSetupThenDisconnectAndFinaliseEndsConnection() {
        BillingClientStateListener listener = connection();
        // Checked right after initialise, before any store answer.
        verify(builder).enablePendingPurchases();

        // A failed setup is reported with the store's own code and message and an empty product
        // payload.
        listener.onBillingSetupFinished(result(3, "Billing service unavailable on device."));
        verify(events).OnInitialisedListener(3, "Billing service unavailable on device.", "");

        // A dropped connection comes back as another initialised event with code -1, so the game
        // must handle OnInitialisedListener more than once.
        listener.onBillingServiceDisconnected();
        verify(events).OnInitialisedListener(-1, "Billing Service Disconnected", "");

        service.finalise();
        verify(client).endConnection();
    }

    /**
     * isStoreAvailable re-reads client.isReady on every call. isSubscriptionSupported is true for
     * code 0 and false for -2 from the SUBSCRIPTIONS feature check.
     */
    @Test
    public void storeAvailabilityAndSubscriptionSupportFollowTheClient() {
        when(client.isReady()).thenReturn(true);
        assertTrue(service.isStoreAvailable());
        when(client.isReady()).thenReturn(false);
        assertFalse(service.isStoreAvailable());

        when(client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)).thenReturn(result(0, ""));
        assertTrue(service.isSubscriptionSupported());
        when(client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)).thenReturn(result(-2, "not supported"));
        assertFalse(service.isSubscriptionSupported());
    }

    @Test
    public void queryInventoryReportsInappAndSubsDetailsAndTheFirstDetailsOfASkuWin() throws Exception {
        // gems is answered both as inapp at €1.99 and as subs at €9.99. The INAPP query goes
        // first, and the report keeps those details.
        storeSkus(Arrays.asList(details("gems", "inapp", "€1.99"), details("coins", "inapp", "€0.99")),
                Arrays.asList(details("vip", "subs", "€4.99"), details("gems", "subs", "€9.99")));

        // Three ids are asked for and the store answers four details across both types. Dropping
        // the duplicate gems leaves three, which byKey confirms are unique.
        service.queryInventory(Arrays.asList("gems", "coins", "vip"));

        Map<String, JSONObject> products = byKey(captured(json ->
                verify(events).OnInventoryReceivedListener(eq(0), eq(""), json.capture())), "productId");
        assertEquals(3, products.size());
        // €1.99 and inapp prove the first-answered details won over the subs entry at €9.99.
        assertEquals("€1.99", products.get("gems").getString("price"));
        assertEquals("inapp", products.get("gems").getString("type"));
        assertEquals("vip text", products.get("vip").getString("description"));
        assertEquals("EUR", products.get("coins").getString("currencyIso"));
    }

    @Test
    public void purchaseQueriesReportPurchasedPendingAndHistoryPricedFromTheInventory() throws Exception {
        storeSkus(Collections.singletonList(details("gems", "inapp", "€1.99")),
                Collections.singletonList(details("vip", "subs", "€4.99")));
        service.queryInventory(Arrays.asList("gems", "vip"));
        // INAPP answers a purchased t1 and a pending t2, and SUBS answers a purchased t3.
        storePurchases(Arrays.asList(purchase("GPA.1", "gems", "t1", Purchase.PurchaseState.PURCHASED),
                        purchase("GPA.2", "gems", "t2", Purchase.PurchaseState.PENDING)),
                Collections.singletonList(purchase("GPA.3", "vip", "t3", Purchase.PurchaseState.PURCHASED)));

        service.queryPurchases();
        Map<String, JSONObject> purchased = byKey(captured(json ->
                verify(events).OnPurchasesListener(eq(0), eq(""), json.capture())), "purchaseToken");
        // The purchases event holds only t1 and t3. The pending t2 is reported by
        // queryPendingPurchases instead, so 2 plus 1 accounts for all three purchases.
        assertEquals(2, purchased.size());
        assertEquals("€1.99", purchased.get("t1").getString("price"));
        assertEquals("GPA.3", purchased.get("t3").getString("orderId"));
        // t3 is a subscription, yet its price still comes from the inventory: vip at €4.99.
        assertEquals("€4.99", purchased.get("t3").getString("price"));

        service.queryPendingPurchases();
        Map<String, JSONObject> pending = byKey(captured(json ->
                verify(events).OnPendingPurchasesListener(eq(0), eq(""), json.capture())), "purchaseToken");
        assertEquals(1, pending.size());
        assertEquals(Purchase.PurchaseState.PENDING, pending.get("t2").getInt("purchaseState"));

        // History records carry no orderId and get their prices from the same inventory as live
        // purchases.
        PurchaseHistoryRecord inappRecord = new PurchaseHistoryRecord("{\"productId\":\"gems\",\"purchaseToken\":\"h1\",\"purchaseTime\":5}", "sig-h1");
        PurchaseHistoryRecord subsRecord = new PurchaseHistoryRecord("{\"productId\":\"vip\",\"purchaseToken\":\"h2\",\"purchaseTime\":6}", "sig-h2");
        // One record per type, so the history event merges both answers into two entries.
        doAnswer(call -> {
            boolean isInapp = call.getArgument(0).equals(BillingClient.SkuType.INAPP);
            ((PurchaseHistoryResponseListener) call.getArgument(1)).onPurchaseHistoryResponse(result(0, ""),
                    Collections.singletonList(isInapp ? inappRecord : subsRecord));
            return null;
        }).when(client).queryPurchaseHistoryAsync(anyString(), any());
        service.queryPurchaseHistory();
        Map<String, JSONObject> history = byKey(captured(json ->
                verify(events).OnPurchaseHistoryListener(eq(0), eq(""), json.capture())), "purchaseToken");
        assertEquals(2, history.size());
        assertEquals("€1.99", history.get("h1").getString("price"));
        // The record's signature is copied unchanged into the transaction.
        assertEquals("sig-h2", history.get("h2").getString("signature"));
        assertEquals("vip", history.get("h2").getString("productId"));
    }

    @Test
    public void purchaseProductNeedsAQueriedSkuLaunchesTheFlowAndReportsItsOutcome() throws Exception {
        // gems is not in the inventory yet, so the service reports code 6 with an empty payload.
        service.purchaseProduct("gems");
        verify(events).OnProductPurchasedListener(6, "Product not found for productId/Sku: gems. Make sure you call QueryInventory() first.", "");

        storeSkus(Collections.singletonList(details("gems", "inapp", "€1.99")), Collections.emptyList());
        service.queryInventory(Collections.singletonList("gems"));
        service.setApplicationUsername("player-7");
        // BillingFlowParams.newBuilder is static, so it is mocked only inside the try block to
        // capture what the service sets on the flow.
        BillingFlowParams.Builder flowBuilder = mock(BillingFlowParams.Builder.class, RETURNS_SELF);
        BillingFlowParams flowParams = mock(BillingFlowParams.class);
        when(flowBuilder.build()).thenReturn(flowParams);
        try (MockedStatic<BillingFlowParams> flowStatic = mockStatic(BillingFlowParams.class)) {
            flowStatic.when(BillingFlowParams::newBuilder).thenReturn(flowBuilder);
            // The launch result is reported at once as a purchase event with an empty payload,
            // here code 7.
            when(client.launchBillingFlow(activity, flowParams)).thenReturn(result(7, "Item already owned"));
            service.purchaseProduct("gems");
        }
        verify(flowBuilder).setObfuscatedAccountId("player-7");
        ArgumentCaptor<SkuDetails> launched = ArgumentCaptor.forClass(SkuDetails.class);
        verify(flowBuilder).setSkuDetails(launched.capture());
        assertEquals("gems", launched.getValue().getSku());
        verify(events).OnProductPurchasedListener(7, "Item already owned", "");

        // The purchase outcome arrives later through the PurchasesUpdatedListener that the service
        // registered on the builder during initialise.
        ArgumentCaptor<PurchasesUpdatedListener> updates = ArgumentCaptor.forClass(PurchasesUpdatedListener.class);
        verify(builder).setListener(updates.capture());
        updates.getValue().onPurchasesUpdated(result(0, ""),
                Collections.singletonList(purchase("GPA.9", "gems", "t9", Purchase.PurchaseState.PURCHASED)));
        // The payload is a JSON array. Its gems entry is priced €1.99 from the inventory queried
        // above.
        JSONObject bought = new JSONArray(captured(json ->
                verify(events).OnProductPurchasedListener(eq(0), eq(""), json.capture()))).getJSONObject(0);
        assertEquals("GPA.9", bought.getString("orderId"));
        assertEquals("€1.99", bought.getString("price"));
    }

    @Test
    public void consumeAndAcknowledgeAnswerForKnownTokensOnly() throws Exception {
        storePurchases(Arrays.asList(purchase("GPA.1", "gems", "t1", Purchase.PurchaseState.PURCHASED),
                purchase("GPA.2", "coins", "t2", Purchase.PurchaseState.PURCHASED)), Collections.emptyList());
        service.queryPurchases();

        // The answer echoes the token from the params, which lets the service match the response
        // to its purchase.
        doAnswer(call -> {
            ConsumeParams params = call.getArgument(0);
            ((ConsumeResponseListener) call.getArgument(1)).onConsumeResponse(result(0, "consumed"), params.getPurchaseToken());
            return null;
        }).when(client).consumeAsync(any(), any());
        service.consumePurchase("t1");
        // Consumption reports the token separately and the transaction as a single JSON object,
        // whose orderId identifies the consumed purchase.
        String consumed = captured(json -> verify(events).OnProductConsumedListener(eq(0), eq("consumed"), eq("t1"), json.capture()));
        assertEquals("GPA.1", new JSONObject(consumed).getString("orderId"));

        doAnswer(call -> {
            ((AcknowledgePurchaseResponseListener) call.getArgument(1)).onAcknowledgePurchaseResponse(result(0, "acknowledged"));
            return null;
        }).when(client).acknowledgePurchase(any(), any());
        service.acknowledgePurchase("t2");
        String acknowledged = captured(json -> verify(events).OnTransactionFinishedListener(eq(0), eq("acknowledged"), json.capture()));
        assertEquals("GPA.2", new JSONObject(acknowledged).getString("orderId"));

        // Unknown tokens get code 6 with empty payloads from both calls.
        service.consumePurchase("unknown");
        verify(events).OnProductConsumedListener(6, "Purchase not found to be consumed for transactionId: unknown", "", "");
        service.acknowledgePurchase("unknown");
        verify(events).OnTransactionFinishedListener(6, "Purchase not found to be acknowledge for transactionId: unknown", "");
    }

    @Test
    public void overlappingConsumesAndAcknowledgeEachReportTheirOwnTransaction() throws Exception {
        storePurchases(Arrays.asList(purchase("GPA.1", "gems", "t1", Purchase.PurchaseState.PURCHASED),
                purchase("GPA.2", "coins", "t2", Purchase.PurchaseState.PURCHASED),
                purchase("GPA.3", "gems", "t3", Purchase.PurchaseState.PURCHASED)), Collections.emptyList());
        service.queryPurchases();
        service.consumePurchase("t1");
        service.consumePurchase("t2");
        service.acknowledgePurchase("t3");
        // No answers are installed here, so the store calls return silently. The captured
        // listeners are invoked by hand below.
        ArgumentCaptor<ConsumeResponseListener> consumes = ArgumentCaptor.forClass(ConsumeResponseListener.class);
        verify(client, times(2)).consumeAsync(any(), consumes.capture());
        ArgumentCaptor<AcknowledgePurchaseResponseListener> acknowledge = ArgumentCaptor.forClass(AcknowledgePurchaseResponseListener.class);
        verify(client).acknowledgePurchase(any(), acknowledge.capture());

        // The listeners are in call order: get(0) belongs to consumePurchase("t1") and get(1) to
        // "t2".
        consumes.getAllValues().get(0).onConsumeResponse(result(0, ""), "t1");
        acknowledge.getValue().onAcknowledgePurchaseResponse(result(0, ""));
        consumes.getAllValues().get(1).onConsumeResponse(result(0, ""), "t2");
        assertEquals("GPA.1", new JSONObject(captured(json -> verify(events).OnProductConsumedListener(eq(0), eq(""), eq("t1"), json.capture()))).getString("orderId"));
        assertEquals("GPA.3", new JSONObject(captured(json -> verify(events).OnTransactionFinishedListener(eq(0), eq(""), json.capture()))).getString("orderId"));
        assertEquals("GPA.2", new JSONObject(captured(json -> verify(events).OnProductConsumedListener(eq(0), eq(""), eq("t2"), json.capture()))).getString("orderId"));
    }

    @Test
    public void dynamicStoreAnswersTheGamesPacksInItsLanguageAndReportsFailures() throws Exception {
        shop = ShopApiServer.start();
        service.getProductsDynamicStore(12, "fr");
        // The event may arrive after getProductsDynamicStore returns, so the verification waits up
        // to ten seconds.
        JSONArray packs = new JSONArray(captured(json ->
                verify(events, timeout(10000)).OnProductDynamicStoreListener(eq(0), eq(""), json.capture())));
        // For game 12 in French the shop answers three packs in a fixed order, with localised
        // title, price string and currency symbol.
        assertEquals(3, packs.length());
        JSONObject first = packs.getJSONObject(0);
        assertEquals("com.calranor.game12.gems_100", first.getString("productId"));
        assertEquals("100 Gemmes", first.getString("title"));
        assertEquals("1,09", first.getString("price"));
        assertEquals("€", first.getString("currencySymbol"));
        assertEquals("com.calranor.game12.gems_500", packs.getJSONObject(1).getString("productId"));
        assertEquals("VIP Month", packs.getJSONObject(2).getString("title"));

        // A game without packs yields code 0 and an empty array, not an error.
        service.getProductsDynamicStore(99, "fr");
        verify(events, timeout(10000)).OnProductDynamicStoreListener(0, "", "[]");

        // With the shop stopped the request fails with code 6, some message and an empty payload.
        // shop is set to null so tearDown skips a second stop.
        shop.stop();
        shop = null;
        service.getProductsDynamicStore(12, "fr");
        verify(events, timeout(10000)).OnProductDynamicStoreListener(eq(6), notNull(), eq(""));
    }

    @Test
    public void initialiseWithAGameQueriesTheShopsIdsAsInappThenSubs() throws Exception {
        storeSkus(Collections.singletonList(details("com.calranor.game12.gems_100", "inapp", "€1.09")), Collections.emptyList());
        // The second service shares the mocked builder and client, so startConnection has now run
        // twice and getValue is this service's listener.
        GoogleBillingService game = new GoogleBillingService(events);
        game.initialise(activity, 12, "fr");
        ArgumentCaptor<BillingClientStateListener> connection = ArgumentCaptor.forClass(BillingClientStateListener.class);
        verify(client, times(2)).startConnection(connection.capture());

        // Setup succeeds, but the shop is not running yet, so fetching game 12's ids fails and
        // initialisation reports code 6 instead of 0.
        connection.getValue().onBillingSetupFinished(result(0, ""));
        verify(events, timeout(10000)).OnInitialisedListener(eq(6), notNull(), eq(""));

        shop = ShopApiServer.start();
        // Firing setup again once the shop is up repeats the fetch, and this time it succeeds.
        connection.getValue().onBillingSetupFinished(result(0, ""));
        JSONArray packs = new JSONArray(captured(json ->
                verify(events, timeout(10000)).OnInitialisedListener(eq(0), eq(""), json.capture())));
        // The payload follows the shop's pack list, so index 1 is the second pack, even though the
        // store knows only gems_100.
        assertEquals("500 Gemmes", packs.getJSONObject(1).getString("title"));
        ArgumentCaptor<SkuDetailsParams> queries = ArgumentCaptor.forClass(SkuDetailsParams.class);
        // Exactly two SKU queries, INAPP first and SUBS second. The SUBS query carries all three
        // shop ids in the shop's order.
        verify(client, times(2)).querySkuDetailsAsync(queries.capture(), any());
        assertEquals(BillingClient.SkuType.INAPP, queries.getAllValues().get(0).getSkuType());
        assertEquals(BillingClient.SkuType.SUBS, queries.getAllValues().get(1).getSkuType());
        assertEquals(Arrays.asList("com.calranor.game12.gems_100", "com.calranor.game12.gems_500", "com.calranor.game12.vip_month"),
                queries.getAllValues().get(1).getSkusList());
    }

    @Test
    public void validatePurchaseHasTheShopCheckTheReceiptsSignature() throws Exception {
        shop = ShopApiServer.start();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String receipt = "{\"orderId\":\"GPA.77\",\"productId\":\"gems\",\"purchaseToken\":\"t77\",\"autoRenewing\":true}";
        // The receipt's exact UTF-8 bytes are signed with a fresh RSA key. The public key is sent
        // as base64 of its X.509 encoding.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(receipt.getBytes("UTF-8"));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

        // The shop accepts the receipt and answers OK. The transaction's id is the receipt's
        // orderId, and autoRenewing is read from the receipt.
        service.validatePurchase("t77", publicKey, receipt, signature, "player-7");
        JSONObject transaction = new JSONObject(captured(json ->
                verify(events, timeout(10000)).OnValidatePurchaseListener(eq(0), eq("OK"), json.capture())));
        assertEquals("GPA.77", transaction.getString("houstonTransactionId"));
        assertTrue(transaction.getBoolean("autoRenewing"));

        // Changing one character of the receipt while keeping the signature gives code 3 with the
        // shop's mismatch message.
        service.validatePurchase("t77", publicKey, receipt.replace("GPA.77", "GPA.78"), signature, "player-7");
        verify(events, timeout(10000)).OnValidatePurchaseListener(eq(3), eq("signature does not match the receipt"), anyString());

        // With no shop reachable, validation reports code 6 with an empty payload.
        shop.stop();
        shop = null;
        service.validatePurchase("t77", publicKey, receipt, signature, "player-7");
        verify(events, timeout(10000)).OnValidatePurchaseListener(eq(6), notNull(), eq(""));
    }
}

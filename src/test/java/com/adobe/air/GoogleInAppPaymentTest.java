/*
 * Tests the Google Play billing integration against a BillingStandIn that Host installs as the
 * billing service. The tests cover loading the product catalogue and purchases answered through
 * activityOnResult with and without a valid signature. They also cover the cache of owned
 * purchases and their consumption, and how the SKU list in metadata maps Enhance ids to service
 * SKUs. Outcomes records each callback in order, so most tests end by comparing that list.
 * Host.settle is called after steps that reach the billing service, before anything is asserted.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.BillingStandIn;
import com.android.vending.billing.OwnedPurchases;
import com.sysafen.enhance.Enhance;
import com.sysafen.thirdparty.inapppayment.GoogleInAppPayment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppPaymentTest {
    private static final String CONFIG = "{'defaultAds':{'enabled':false}}";

    private TestApp app;
    /**
     * Shared by the test and every payment object it creates, so outcomes from several calls land
     * in one ordered list.
     */
    private final TestApp.Outcomes outcomes = new TestApp.Outcomes();

    @After
    public void stopServer() {
        app.close();
    }

    @Test
    public void catalogueLoadsAndAPurchaseEndsUnpaid() throws Exception {
        app = new TestApp(CONFIG).start();
        // Each catalogue entry is logged with title, service SKU, Enhance id, type and price.
        TestApp.assertLogged("GoogleIAP", "product loaded: 100 coins (coins_100, coins, inapp): $0.99");
        TestApp.assertLogged("GoogleIAP", "product loaded: Premium (premium_month, premium, subs): $4.99");

        app.invoke("attemptPurchase", "sku", "coins_100");
        // Host answers the flow started by the last intent sender request, after which the invoke
        // is logged as a failed purchase.
        Host.runPurchaseFlow(app.activity, shadowOf(app.activity).getLastIntentSenderRequest());
        TestApp.assertLogged("Enhance", "INVOKE attemptPurchase: purchase failed");

        // An SKU outside the catalogue fails at once, and consuming an item that is not owned
        // fails.
        Enhance.attemptPurchase("not_listed", outcomes);
        Enhance.consume("coins_100", outcomes);
        assertEquals(Arrays.asList("purchase failed", "consume failed"), outcomes.seen);
    }

    @Test
    public void purchaseSignedWithTheConfiguredKeySucceedsOnceAndAWrongSignatureFails() throws Exception {
        // A fresh RSA key pair per run; its public half, Base64 encoded, becomes the license key
        // purchases are checked against.
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        app = new TestApp(CONFIG).start();
        app.setMetadata("fgl.googleiap.license_key", Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));
        GoogleInAppPayment payment = new GoogleInAppPayment();
        List<String> ordered = new ArrayList<String>();
        // Records each order handed to the operator listener as product id and ticket.
        payment.setOperatorIntegrationListener((productId, ticket, timestamp) -> ordered.add(productId + " " + ticket));
        Host.settle(50);

        String purchase = "{\"productId\":\"coins_100\",\"orderId\":\"order-1\",\"purchaseTime\":1,"
                + "\"purchaseToken\":\"token-1\",\"packageName\":\"com.adobe.air\"}";
        // The purchase data is signed as UTF-8 bytes with SHA1withRSA, so the signature verifies
        // only for this exact string.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(purchase.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        // The first answer is correctly signed and succeeds; the next carries an unknown request
        // code and adds no outcome.
        int requestCode = purchaseResult(payment, purchase, signature);
        payment.activityOnResult(app.activity, requestCode + 1, Activity.RESULT_OK, new Intent());
        // Dropping four leading characters and appending four keeps the length but breaks the
        // signature, so this purchase fails.
        purchaseResult(payment, purchase, signature.substring(4) + "AAAA");

        assertEquals(Arrays.asList("purchased", "purchase failed"), outcomes.seen);
        // Only the verified purchase reaches the operator listener, with its orderId as the
        // ticket.
        assertEquals(Arrays.asList("coins_100 order-1"), ordered);
    }

    /** Starts a purchase and answers it as paid with this data; returns the request code. */
    private int purchaseResult(GoogleInAppPayment payment, String purchase, String signature) {
        payment.attemptPurchase(outcomes, "coins_100");
        // Each attempt launches a new intent sender request, and its request code must be echoed
        // back for the result to be matched.
        int requestCode = shadowOf(app.activity).getLastIntentSenderRequest().requestCode;
        payment.activityOnResult(app.activity, requestCode, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", signature));
        return requestCode;
    }

    @Test
    public void ownedSkuMissingFromTheListIsCachedUnderItsServiceSku() throws Exception {
        app = new TestApp(CONFIG);
        // premium_month is owned before start but absent from the SKU map passed to the
        // constructor below.
        OwnedPurchases.add(app.billing, "premium_month");
        app.start();
        Map<String, String> skus = new HashMap<String, String>();
        skus.put("coins", "coins_100");
        GoogleInAppPayment payment = new GoogleInAppPayment(skus);
        Host.settle(50);

        // With no Enhance id it is cached under SKU_ followed by the service SKU, counting one
        // owned item.
        assertEquals("SKU_premium_month", payment.getProduct("premium_month").clientSku);
        assertEquals(1, payment.getProduct("premium_month").getItemCount());
    }

    @Test
    public void blankSkuListLoadsNothingAndAListErrorKeepsWhatWasRead() throws Exception {
        app = new TestApp(CONFIG).start();
        // A blank SKU list gives the payment constructed next no products, so its purchase of
        // coins_100 fails.
        app.setMetadata("fgl.googleiap.sku_list", "  ");
        GoogleInAppPayment blank = new GoogleInAppPayment();
        // The second entry has no service_sku_id; the mapping read before it is kept, and
        // premium_month is not loaded.
        app.setMetadata("fgl.googleiap.sku_list", "{'skus':[{'enhance_id':'coins','service_sku_id':'coins_100'},"
                .replace('\'', '"') + "{\"enhance_id\":\"premium\"}]}");
        GoogleInAppPayment partial = new GoogleInAppPayment();
        Host.settle(50);

        assertNull(blank.getProduct("coins_100"));
        blank.attemptPurchase(outcomes, "coins_100");
        assertEquals(Arrays.asList("purchase failed"), outcomes.seen);
        assertEquals("coins", partial.getProduct("coins_100").clientSku);
        assertNull(partial.getProduct("premium_month"));
    }

    @Test
    public void ownedPurchaseIsConsumedOnceAndNotAtAllWhileNoActivityHoldsTheService() throws Exception {
        app = new TestApp(CONFIG);
        OwnedPurchases.add(app.billing, "coins_100");
        app.start();
        // With the activity stopped and destroyed none holds the billing service, so the first
        // consume fails.
        app.controller.pause().stop().destroy();
        Enhance.consume("coins_100", outcomes);
        Host.settle(500);

        // A new activity binds the service again; the owned coins_100 is consumed once, and the
        // second consume finds nothing owned.
        Robolectric.buildActivity(StaticPageActivity.class).setup();
        Host.settle(50);
        Enhance.consume("coins_100", outcomes);
        Host.settle(500);
        Enhance.consume("coins_100", outcomes);
        Host.settle(500);

        assertEquals(Arrays.asList("consume failed", "consumed", "consume failed"), outcomes.seen);
    }

    @Test
    public void ownedPurchasesPagedUntilAPageFailsKeepTheirTokensPastAnSkuNoLongerOffered() throws Exception {
        app = new TestApp(CONFIG);
        // Play answers owned purchases in two pages, the second failing (6), and no longer offers "retired".
        BillingStandIn billing = new BillingStandIn(app.app, "{\"productId\":\"retired\",\"type\":\"inapp\"}",
                "{\"productId\":\"coins_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                        + "\"price_currency_code\":\"USD\",\"title\":\"100 coins\",\"description\":\"A bag of coins\"}") {
            private boolean failed;

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                skusBundle.getStringArrayList("ITEM_ID_LIST").remove("retired");
                return super.getSkuDetails(apiVersion, packageName, type, skusBundle);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // The first page carries a continuation token and resets the flag; the next
                // request gets code 6, and the assertion fails the test if that page is requested
                // again.
                if (continuationToken == null) {
                    Bundle page = super.getPurchases(apiVersion, packageName, type, null);
                    page.putString("INAPP_CONTINUATION_TOKEN", "page-2");
                    failed = false;
                    return page;
                }
                assertFalse("a failed page is asked for again", failed);
                failed = true;
                Bundle error = new Bundle();
                error.putInt("RESPONSE_CODE", 6);
                return error;
            }
        };
        OwnedPurchases.add(billing, "retired");
        OwnedPurchases.add(billing, "coins_100");
        Host.installBilling(app.app, billing);
        app.start();
        GoogleInAppPayment payment = new GoogleInAppPayment();
        Host.settle(50);

        // coins_100, from the first page, still counts one owned item although the second page
        // failed.
        assertEquals(1, payment.getProduct("coins_100").getItemCount());
    }
}

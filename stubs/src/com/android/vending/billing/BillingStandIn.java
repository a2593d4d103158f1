package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play's billing service, which can't be had here. It serves the catalogue given to
 * it and the purchases the user owns, which only the tests' own code adds (it has no call for it);
 * every purchase flow it starts ends unpaid.
 */
public class BillingStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    /** Owned purchases by token; package-private, so that only the tests' own code adds to it. */
    final Map<String, JSONObject> ownedByToken = new LinkedHashMap<String, JSONObject>();

    /** skuDetails: one JSON object a product, in the form getSkuDetails answers. */
    public BillingStandIn(Context context, String... skuDetails) throws JSONException {
        this.context = context;
        for (String details : skuDetails) {
            JSONObject product = new JSONObject(details);
            catalogue.put(product.getString("productId"), product);
        }
    }

    private String typeOf(String sku) {
        JSONObject product = catalogue.get(sku);
        return product == null ? null : product.optString("type");
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (type.equals(typeOf(sku))) {
                details.add(catalogue.get(sku).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> purchases = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (JSONObject purchase : ownedByToken.values()) {
            String sku = purchase.optString("productId");
            if (type.equals(typeOf(sku))) {
                skus.add(sku);
                purchases.add(purchase.toString());
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent flow = new Intent(context, UnpaidPurchaseFlow.class).putExtra("sku", sku);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, flow, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ownedByToken.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    /** The purchase flow: the user is never charged, so it ends unpaid. */
    public static class UnpaidPurchaseFlow extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
            finish();
        }
    }
}

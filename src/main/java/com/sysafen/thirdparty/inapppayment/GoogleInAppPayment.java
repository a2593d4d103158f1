/*
 * Binds to the in-app billing service of the com.android.vending package, caches its product
 * details and owned purchases through InAppPaymentSdk, and runs purchases and consumes. The
 * constructor checks that the service exists, reads the license key and SKU map from manifest
 * metadata, and binds; onServiceConnected stores the proxy, sets m_initialized and reloads
 * products. Purchases leave through startIntentSenderForResult with this instance's REQUEST_CODE
 * and return in activityOnResult, which checks the RSA signature before reporting success.
 * m_initialized gates purchases, consumes and product loads, and consumes make the binder call on
 * a worker thread and report on the UI thread.
 */
package com.sysafen.thirdparty.inapppayment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.InAppPaymentSdk;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentConsumeCallback;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentPurchaseCallback;
import com.sysafen.enhance.sdks.implementation.inapppayment.Product;

import fgl.android.support.annotation.Nullable;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleInAppPayment extends InAppPaymentSdk {
	public static final String SDK_ID = "googleiap";
	public static final String SDK_NAME = "GoogleIAP";
	public static final String SDK_VERSION = "1.0.0";

	/**
	 * Shared by all instances; each constructor takes the current value and bumps it, so the first
	 * instance gets 1749 and the second 1750, which keeps their purchase results apart in
	 * activityOnResult.
	 */
	private static int NEXT_REQUEST_CODE = 1749;
	private final int REQUEST_CODE;

	/**
	 * Binder proxy; null until onServiceConnected, and null again after a disconnect or unbind.
	 */
	private IInAppBillingService mService;
	/**
	 * Activity that called bindService; unbindIAPService unbinds through it.
	 */
	private Activity bindActivity;
	/**
	 * Replaced from manifest metadata in the constructor; a null value stops bindIAPService from
	 * binding, and this is the key verifyPurchase checks signatures with.
	 */
	private String base64EncodedPublicKey = "";
	private String appPackageName;

	/**
	 * Maps client product ids to the service's SKU ids; loadIAPSkusDetails adds owned SKUs that
	 * are missing from it.
	 */
	private Map<String, String> skuList;

	public interface OperatorIntegrationListener {
		void onProductOrdered(String productId, String ticket, long timestamp);
	}

	private OperatorIntegrationListener operatorIntegrationListener = null;

	/**
	 * True only from onServiceConnected until a disconnect or unbind.
	 */
	private boolean m_initialized;

	// ----------------------------------------------------------
	// Service Connection
	// ----------------------------------------------------------

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this when the connection to the service is lost; purchases and
			// consumes then fail at once until onServiceConnected runs again.
			mService = null;
			m_initialized = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			// The flag must be set before the reload, because updateAndCacheAllProducts does
			// nothing while it is false.
			m_initialized = true;
			onIAPServiceConnected();
		}
	};

    /**
     * Default constructor
     * Automatically checks to setup SkuList
     */
	public GoogleInAppPayment() {
		// A null map makes the constructor read the SKU list from manifest metadata.
		this(null);
	}

    /**
     * Constructor that allows you to programmatically specify SkuList
     */
    public GoogleInAppPayment(Map<String, String> skusList) {
		this.skuList = skusList;
		REQUEST_CODE = NEXT_REQUEST_CODE++;

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> vendingServices = Enhance.getApplicationInstance().getPackageManager().queryIntentServices(serviceIntent, 0);
		// Availability is true when at least one service in that package answers the bind action;
		// bindIAPService binds only when it is.
		reportAvailability(vendingServices != null && !vendingServices.isEmpty());

        appPackageName = Enhance.getApplicationInstance().getPackageName();
		base64EncodedPublicKey = Enhance.getStringMetadata("fgl.googleiap.license_key");

		// An empty map falls back to the manifest list, just as null does.
		if (this.skuList == null || this.skuList.isEmpty()) {
			this.skuList = createSkuListFromManifest();
		}

		// Binding needs a foreground activity; activityOnCreate retries it later.
		bindIAPService();
	}

	// ----------------------------------------------------------
	// Private API
	// ----------------------------------------------------------

	private void bindIAPService() {
		// With no license key or an empty SKU map the service is never bound, so m_initialized
		// stays false and every purchase fails.
		if (base64EncodedPublicKey != null && !skuList.isEmpty()) {
			try {
				if (mService == null && this.isAvailable()) {
					Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
					serviceIntent.setPackage("com.android.vending");
					bindActivity = Enhance.getForegroundActivity();
					bindActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
				}
			} catch (Exception e) {
				// Errors as well as exceptions are logged and swallowed, so binding never throws
				// to the caller.
				logError("exception in Google IAP: " + e.toString(), e);
			} catch (Error e) {
				logError("error in Google IAP: " + e.toString(), e);
			}
		}
	}

	private Map<String, String> createSkuListFromManifest() {
		Map<String, String> skuList = new HashMap<String, String>();
		String enhanceSkuListJsonData = Enhance.getStringMetadata("fgl.googleiap.sku_list");
		// Expected shape: {"skus":[{"enhance_id":"coins","service_sku_id":"pack_1"}]}, which maps
		// coins to pack_1.
		if (enhanceSkuListJsonData != null && !enhanceSkuListJsonData.trim().equals("")) {
			try {
				JSONObject dataJson = new JSONObject(enhanceSkuListJsonData);
				JSONArray skusJsonArr = dataJson.getJSONArray("skus");
				for (int i = 0, count = skusJsonArr.length(); i < count; i++) {
					JSONObject obj = skusJsonArr.getJSONObject(i);
					skuList.put(obj.getString("enhance_id"), obj.getString("service_sku_id"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return skuList;
	}

	/**
	 * Linear reverse lookup by value; returns null when no client id maps to the SKU.
	 */
	private String getClientSkuByServiceSku(String serviceSku) {
		for (String clientSku : skuList.keySet()) {
			if (skuList.get(clientSku).equals(serviceSku))
				return clientSku;
		}
		return null;
	}

	/**
	 * Returns the products of one type with the purchase tokens of owned items attached; on any
	 * failure it returns what it has built so far.
	 */
	private List<Product> loadIAPSkusDetails(String itemType, Map<String, String> requestSkuList) {
		List<Product> result = new ArrayList<Product>();
		try {
			// query purchases
			ArrayList<String> ownedSkus = new ArrayList<String>();
			ArrayList<String> purchaseDetailsList = new ArrayList<String>();
			ArrayList<String> signatureList = new ArrayList<String>();
			String continuationToken = null;
			// Pages through getPurchases with billing API version 3 until no continuation token is
			// returned or a page fails.
			do {
				// 3 is the billing API version; a null continuationToken asks for the first page.
				Bundle ownedItems = mService.getPurchases(3, appPackageName, itemType, continuationToken);
				int response = ownedItems.getInt("RESPONSE_CODE");
				// Response code 0 means success in the billing API.
				if (response == 0) {
					ArrayList<String> ownedSkusPage = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ownedSkus.addAll(ownedSkusPage);
					ArrayList<String> purchaseDetailsListPage = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					purchaseDetailsList.addAll(purchaseDetailsListPage);
					ArrayList<String> signatureListPage = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					signatureList.addAll(signatureListPage);
					continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				} else {
					// A failed page ends paging but keeps the pages already read.
					continuationToken = null;
				}
			} while (continuationToken != null);
			for (String ownedSku : ownedSkus) {
				// requestSkuList is the skuList field here, so an owned SKU it lacks, say
				// gem_pack, is added for good as SKU_gem_pack mapping to gem_pack, and its details
				// get queried.
				if (!requestSkuList.containsValue(ownedSku)) {
					requestSkuList.put("SKU_" + ownedSku, ownedSku);
				}
			}
			// query details
			Map<String, Product> idAndProducts = new HashMap<String, Product>();
			Bundle querySkusData = new Bundle();
			// One query sends every SKU in the map under the current itemType.
			querySkusData.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(requestSkuList.values()));
			Bundle skuDetails = mService.getSkuDetails(3, appPackageName, itemType, querySkusData);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> skuDetailsArrayListString = skuDetails.getStringArrayList("DETAILS_LIST");
				for (String sd : skuDetailsArrayListString) {
					JSONObject jsonSkuDetails = new JSONObject(sd);

					// Any type other than "inapp" is treated as a subscription.
					String productType =
							jsonSkuDetails.getString("type").equals("inapp") ? "inapp" : "subs";
					String serviceSkuId = jsonSkuDetails.getString("productId");
					String clientSkuId = getClientSkuByServiceSku(serviceSkuId);
					Product p = new Product(productType, serviceSkuId, clientSkuId);
					p.localisedPrice = jsonSkuDetails.getString("price");
					// Micros are millionths of the currency unit, so 1.99 arrives as 1990000.
					p.priceAmountMicros = jsonSkuDetails.getLong("price_amount_micros");
					p.priceCurrencyCode = jsonSkuDetails.getString("price_currency_code");
					p.title = jsonSkuDetails.getString("title");
					p.description = jsonSkuDetails.getString("description");
                    logDebug("product loaded: " + p);
					result.add(p);

					// Indexed by service SKU so the purchase tokens below can be matched to their
					// products.
					idAndProducts.put(serviceSkuId, p);
				}
			}
			// add purchase tokens
			for (String pd : purchaseDetailsList) {
				JSONObject jsonPurchaseDetails = new JSONObject(pd);
				String sku = jsonPurchaseDetails.getString("productId");
				String token = jsonPurchaseDetails.getString("purchaseToken");

				// An owned SKU without details has no product to hold its token.
				Product prod = idAndProducts.get(sku);
				if (prod != null) {
					prod.addPurchaseToken(token);
				}
                logDebug(jsonPurchaseDetails.toString());
			}
		} catch (Exception e) {
			logError("exception in Google IAP: " + e.toString(), e);
		} catch (Error e) {
			logError("error in Google IAP: " + e.toString(), e);
		}
		return result;
	}

	private void onIAPServiceConnected() {
		// Every new connection refreshes the product cache.
		updateAndCacheAllProducts();
    }

    private void unbindIAPService() {
        try {
            if (mService != null && bindActivity != null) {
                // Cleared before unbinding, so mService is null even if unbindService throws.
                // unbindService brings no onServiceDisconnected, so the flag is cleared here too.
                mService = null;
                m_initialized = false;
                bindActivity.unbindService(mServiceConn);
            }
        }
        catch (Exception e) {
            logError("exception in Google IAP: " + e.toString(), e);
        }
        catch (Error e) {
            logError("error in Google IAP: " + e.toString(), e);
        }
    }

	/**
	 * Decodes the key as X.509, checks a SHA1withRSA signature over signedData, and returns false
	 * when verification fails or any step throws.
	 */
	private boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		boolean result = false;
		try {
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				logDebug("Signature verification failed.");
				result = false;
			} else {
				result = true;
			}
		} catch (Exception e) {
			logError("exception in Google IAP: " + e.toString(), e);
		} catch (Error e) {
			logError("error in Google IAP: " + e.toString(), e);
		}
		return result;
	}

	// ----------------------------------------------------------
	// InAppPaymentSdk Implementation
	// ----------------------------------------------------------

	@Override
	public void activityOnCreate(Activity activity, @Nullable Bundle savedInstanceState) {
		super.activityOnCreate(activity, savedInstanceState);
		// Retries binding for each created activity; skipped once mService is set.
		bindIAPService();
	}

	@Override
	public void activityOnDestroy(Activity activity) {
		// Any destroyed activity ends the binding, not only bindActivity; a later activityOnCreate
		// can bind again.
		unbindIAPService();
		super.activityOnDestroy(activity);
	}

	@Override
	public void activityOnResult(Activity activity, int requestCode, int resultCode, Intent data) {
		super.activityOnResult(activity, requestCode, resultCode, data);
		boolean purchaseSuccess = false;
		// Results with other request codes are ignored here, with no failure reported.
		if (requestCode == REQUEST_CODE) {
			if (data != null) {
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				// Success needs RESULT_OK, parseable purchase JSON and a valid signature; a null
				// data intent or any missed step reports onPurchaseFailed once.
				if (resultCode == Activity.RESULT_OK) {
					try {
						JSONObject jo = new JSONObject(purchaseData);
						String productId = jo.getString("productId");
						String ticket = jo.getString("orderId");
						long timestamp = jo.getLong("purchaseTime");
						String purchaseToken = jo.getString("purchaseToken");
						String packageName = jo.getString("packageName");
                        logDebug("Purchased: " + productId);
						if (verifyPurchase(base64EncodedPublicKey, purchaseData, dataSignature)) {
							purchaseSuccess = true;

							// Without a cached product only the analytics event is skipped; the
							// purchase still counts as successful.
							Product product = getProduct(productId);
							if (product != null) {
								HashMap<String, String> event = new HashMap<String, String>();
								event.put("purchaseData", purchaseData);
								event.put("dataSignature", dataSignature);
								logPurchaseSuccessEvent(productId, product.priceCurrencyCode,
										product.getPrice(), event);
							} else {
                                logDebug("Can't log purchase event, because can't find product by sku: "
                                                + productId + ".");
							}

							if (operatorIntegrationListener != null) {
								operatorIntegrationListener.onProductOrdered(productId, ticket,
										timestamp);
							}

							onPurchaseSuccess();
						}
					} catch (JSONException e) {
                        logDebug("Failed to parse purchase data.");
						e.printStackTrace();
					}
				}
			}
			if (!purchaseSuccess) {
				onPurchaseFailed();
			}
		}
	}

	@Override
	public void attemptPurchase(InAppPaymentPurchaseCallback callback, String sku) {
		// Callbacks are registered first so every early failure below can reach them.
		initPurchaseCallbacks(callback, sku);
		if (!m_initialized) {
			onPurchaseFailed();
			return;
		}
		// A SKU with no cached product fails without a service call.
		Product p = getProduct(sku);
		if (p == null || (p.getItemCount() > 0 && p.type == "inapp")) {
			onPurchaseFailed();
			return;
		}
		// Same mapping as in loadIAPSkusDetails: anything other than "inapp" is bought as a
		// subscription.
		String skuType = p.type.equals("inapp") ? "inapp" : "subs";
		try {
			// The caller's sku is sent to the service as is, so it must be an id the service
			// knows; the empty string is the developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(3, this.appPackageName, sku, skuType, "");
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			Activity activity = Enhance.getForegroundActivity();
			// REQUEST_CODE routes the result back to this instance's activityOnResult.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(),
					0, 0, 0);
		} catch (Exception e) {
			logError("exception in Google IAP: " + e.toString(), e);
			onPurchaseFailed();
		} catch (Error e) {
			logError("error in Google IAP: " + e.toString(), e);
			onPurchaseFailed();
		}
	}

	@Override
	public boolean autoEnable() {
		return true;
	}

	@Override
	public void consume(final InAppPaymentConsumeCallback callback, final String sku) {
		initConsumeCallbacks(callback, sku);
		if (!m_initialized) {
			onConsumeFailed();
			return;
		}
		Product p = getProduct(sku);
		if (p == null) {
			onConsumeFailed();
			return;
		}
		try {
			// Only the first stored purchase token is consumed per call.
			final String purchaseToken = p.getFirstPurchaseToken();
			if (purchaseToken == null) {
				onConsumeFailed();
				return;
			}
			// The binder call runs off the UI thread, and the outcome is posted back to it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Stays -1 if consumePurchase throws, which then reports failure.
					int response = -1;
					try {
						response = mService.consumePurchase(3, appPackageName, purchaseToken);
					} catch (Exception e) {
						logError("exception in Google IAP: " + e.toString(), e);
					} catch (Error e) {
						logError("error in Google IAP: " + e.toString(), e);
					}
					final int finalResponse = response;
					Activity activity = Enhance.getForegroundActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (finalResponse == 0) {
									onConsumeSuccess();
								} else {
									onConsumeFailed();
								}
							}
						});
					}
				}
			}).start();
		} catch (Exception e) {
			logError("exception in Google IAP: " + e.toString(), e);
		} catch (Error e) {
			logError("error in Google IAP: " + e.toString(), e);
		}
	}

	@Override
	public String getSdkId() {
		return SDK_ID;
	}

	@Override
	public String getSdkName() {
		return SDK_NAME;
	}

	@Override
	public String getSdkVersion() {
		return SDK_VERSION;
	}

	public void setOperatorIntegrationListener(OperatorIntegrationListener onPurchaseListener) {
		this.operatorIntegrationListener = onPurchaseListener;
	}

	@Override
	protected void updateAndCacheAllProducts() {
		if (m_initialized) {
			// Clearing first drops products that have vanished; commitProducts runs once, after
			// both types are loaded.
			removeAllProducts();
			// Both calls share skuList, so SKUs found owned in this pass are also queried as
			// subscriptions in the next.
			addProducts(loadIAPSkusDetails("inapp", skuList));
			addProducts(loadIAPSkusDetails("subs", skuList));
			commitProducts();
		}
	}
}

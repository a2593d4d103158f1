/*
 * Static hub between the app's activities and a fixed list of SDK adapters. The first
 * onActivityCreate for a new Application builds the five adapters, initializes those that don't
 * wait for configuration, and starts a background fetch from the manifest's "enhance.config_url";
 * the result is applied on the main thread, handing each adapter its section and initializing or
 * invalidating it. Between resume and pause a connectivity receiver re-fetches on reconnect. The
 * app's calls go to the first adapter of the right kind that is ready, and INVOKE intents reach
 * the same calls with each outcome logged.
 */
package com.sysafen.enhance;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.dorlerio.core.DefaultAdSdkController;

import com.sysafen.enhance.sdks.implementation.InAppPaymentSdk;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.OverlayAdSdk;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentConsumeCallback;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentPurchaseCallback;
import com.sysafen.enhance.sdks.implementation.overlay.Position;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.inapppayment.GoogleInAppPayment;
import com.sysafen.thirdparty.interstitial.InterstitialEnhanceAds;
import com.sysafen.thirdparty.overlay.OverlayDefaultAds;
import com.sysafen.thirdparty.rewarded.RewardedDefaultAds;
import com.sysafen.thirdparty.rewarded.RewardedEnhanceAds;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts with the app's activity, drives the SDK adapters through its lifecycle, fetches their
 * configuration and serves the app's calls through them.
 */
public class Enhance {
    /**
     * interceptIntent compares an intent's action with this value; only matching intents are
     * handled as INVOKE calls.
     */
    public static final String INVOKE_ACTION = "com.sysafen.INVOKE";
    private static final String TAG = "Enhance";

    /**
     * Set by the first onActivityCreate; an activity from a different Application rebuilds the
     * adapters and fetches again.
     */
    private static Application application;
    /**
     * Follows whichever activity was created, started or resumed last; onActivityStop clears it
     * only when the stopping activity is still this one.
     */
    private static Activity foregroundActivity;
    /**
     * Order is priority: each app call uses the first matching adapter that is ready. Before the
     * first onActivityCreate the list is empty, so showInterstitialAd returns false and
     * showRewardedAd reports unavailable.
     */
    private static List<Sdk> sdks = new ArrayList<Sdk>();
    /**
     * Raw text of the last applied configuration; reset to null for a new Application so the first
     * fetch always counts as changed.
     */
    private static String lastConfiguration;
    /**
     * Replaced on every resume; onActivityPause unregisters whichever receiver the latest resume
     * registered, so the two calls must stay paired.
     */
    private static BroadcastReceiver networkReceiver;

    public static Application getApplicationInstance() {
        return application;
    }

    public static Activity getForegroundActivity() {
        return foregroundActivity;
    }

    /** A meta-data value of the manifest as a String, null when absent. */
    public static String getStringMetadata(String key) {
        // Needs onActivityCreate to have run, since it reads the stored Application.
        Bundle metaData;
        try {
            metaData = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        // String.valueOf turns non-string meta-data into text, e.g. a manifest boolean true
        // becomes "true", which Sdk.getBooleanMetadata relies on.
        return metaData == null || !metaData.containsKey(key) ? null : String.valueOf(metaData.get(key));
    }

    // ----------------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------------

    public static void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        foregroundActivity = activity;
        // Reference comparison; on the first call application is null, so this branch always runs
        // once.
        if (activity.getApplication() != application) {
            application = activity.getApplication();
            lastConfiguration = null;
            // A fixed-size list; this order decides which adapter wins, e.g. RewardedDefaultAds is
            // tried before RewardedEnhanceAds.
            sdks = Arrays.asList(new GoogleInAppPayment(), new InterstitialEnhanceAds(), new OverlayDefaultAds(),
                    new RewardedDefaultAds(), new RewardedEnhanceAds());
            List<String> names = new ArrayList<String>();
            for (Sdk sdk : sdks) {
                names.add(sdk.getClass().getSimpleName() + " " + sdk.getSdkVersion());
                // Adapters that need their configuration section are left for applyConfiguration
                // to initialize.
                if (!sdk.requiresWaterfallSdkConfigToInit()) {
                    sdk.initialize();
                }
            }
            Log.i(TAG, "Enhance started with " + names);
            fetchConfiguration();
        }
        // Runs for every created activity, not only the first, so adapters see each new activity.
        for (Sdk sdk : sdks) {
            sdk.activityOnCreate(activity, savedInstanceState);
        }
    }

    public static void onActivityStart(Activity activity) {
        foregroundActivity = activity;
    }

    public static void onActivityResume(Activity activity) {
        foregroundActivity = activity;
        // The receiver re-fetches the configuration whenever a connected network is reported.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                // A disconnect, or no active network, does nothing.
                if (network != null && network.isConnected()) {
                    for (Sdk sdk : sdks) {
                        sdk.networkIsConnected();
                    }
                    fetchConfiguration();
                }
            }
        };
        activity.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void onActivityPause(Activity activity) {
        activity.unregisterReceiver(networkReceiver);
    }

    public static void onActivityStop(Activity activity) {
        if (foregroundActivity == activity) {
            foregroundActivity = null;
        }
    }

    public static void onActivityDestroy(Activity activity) {
        // Clears the foreground activity as a stop would before passing the destroy on.
        onActivityStop(activity);
        for (Sdk sdk : sdks) {
            sdk.activityOnDestroy(activity);
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (Sdk sdk : sdks) {
            sdk.activityOnResult(activity, requestCode, resultCode, data);
        }
    }

    public static void onActivityBackPressed(Activity activity) {
        // Back press hides every interstitial adapter, not only one that is showing.
        for (InterstitialAdSdk sdk : sdksOf(InterstitialAdSdk.class)) {
            sdk.forceHide();
        }
    }

    // ----------------------------------------------------------
    // Configuration
    // ----------------------------------------------------------

    /** Fetches the configuration off the main thread and applies it on it. */
    private static void fetchConfiguration() {
        // Read on the calling thread, since the lookup needs the stored Application.
        final String url = getStringMetadata("enhance.config_url");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Copies in 4096-byte chunks until read() returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    // Decoded and parsed on the background thread, so a malformed body throws here
                    // and is only logged; the previous configuration stays in effect.
                    final String text = out.toString("UTF-8");
                    final JSONObject configuration = new JSONObject(text);
                    // Posting to the main looper keeps lastConfiguration and the adapters touched
                    // only on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            applyConfiguration(text, configuration);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "configuration fetch from " + url + " failed: " + e);
                }
            }
        }).start();
    }

    private static void applyConfiguration(String text, JSONObject configuration) {
        // Whole-text comparison: the same body fetched again after a reconnect is unchanged and
        // invalidates nothing, while any byte difference, even whitespace, counts as changed.
        boolean changed = !text.equals(lastConfiguration);
        lastConfiguration = text;
        Log.i(TAG, "configuration " + (changed ? "changed" : "unchanged"));
        // A missing "defaultAds" section reaches the controller as null, which it replaces with an
        // empty object.
        DefaultAdSdkController.getInstance().setConfig(configuration.optJSONObject("defaultAds"));
        JSONObject sections = configuration.optJSONObject("sdks");
        for (Sdk sdk : sdks) {
            // Sections are keyed by getSdkId(); a missing "sdks" object or a missing key gives the
            // adapter an empty object, never null.
            JSONObject section = sections == null ? null : sections.optJSONObject(sdk.getSdkId());
            sdk.setSdkConfiguration(section == null ? new JSONObject() : section);
            // The first applied configuration initializes adapters that waited for it; already
            // initialized ones are invalidated only when the text changed.
            if (!sdk.isInitialized()) {
                sdk.initialize();
            } else if (changed) {
                sdk.invalidate(Sdk.InvalidateReason.CHANGED_IDENTIFIERS);
            }
        }
    }

    // ----------------------------------------------------------
    // The app's calls
    // ----------------------------------------------------------

    private static <T> List<T> sdksOf(Class<T> type) {
        // Keeps the order of sdks, so callers try adapters in priority order.
        List<T> result = new ArrayList<T>();
        for (Sdk sdk : sdks) {
            if (type.isInstance(sdk)) {
                result.add(type.cast(sdk));
            }
        }
        return result;
    }

    public static boolean showInterstitialAd() {
        for (InterstitialAdSdk sdk : sdksOf(InterstitialAdSdk.class)) {
            // The first ready adapter's result is returned as is; a false from it does not fall
            // through to later adapters.
            if (sdk.isInterstitialReady()) {
                return sdk.showInterstitialAd();
            }
        }
        return false;
    }

    public static void showRewardedAd(RewardCallback callback, Placement placement) {
        for (RewardedAdSdk sdk : sdksOf(RewardedAdSdk.class)) {
            // Availability is asked per placement; the first available adapter takes the show and
            // the callback.
            if (sdk.isAvailable(placement)) {
                sdk.showRewardedAd(callback, placement);
                return;
            }
        }
        // With no available adapter the caller hears onRewardUnavailable at once.
        callback.onRewardUnavailable();
    }

    public static boolean showOverlayAd(Position position) {
        for (OverlayAdSdk sdk : sdksOf(OverlayAdSdk.class)) {
            if (sdk.isOverlayReady()) {
                // Like interstitials, the first ready adapter decides the result.
                return sdk.showOverlay(position);
            }
        }
        return false;
    }

    public static void hideOverlayAd() {
        // Hides on every overlay adapter, since the caller does not say which one showed.
        for (OverlayAdSdk sdk : sdksOf(OverlayAdSdk.class)) {
            sdk.hideOverlay();
        }
    }

    public static void attemptPurchase(String sku, InAppPaymentPurchaseCallback callback) {
        for (InAppPaymentSdk sdk : sdksOf(InAppPaymentSdk.class)) {
            // The first adapter whose autoEnable() is true handles the purchase.
            if (sdk.autoEnable()) {
                sdk.attemptPurchase(callback, sku);
                return;
            }
        }
        // No enabled payment adapter means an immediate failure callback.
        callback.onPurchaseFailed();
    }

    public static void consume(String sku, InAppPaymentConsumeCallback callback) {
        for (InAppPaymentSdk sdk : sdksOf(InAppPaymentSdk.class)) {
            if (sdk.autoEnable()) {
                sdk.consume(callback, sku);
                return;
            }
        }
        callback.onConsumeFailed();
    }

    // ----------------------------------------------------------
    // INVOKE intents
    // ----------------------------------------------------------

    /**
     * Handles an INVOKE broadcast in-process: extra "method" names the call, "placement",
     * "position" and "sku" carry its arguments.
     */
    public static void emulateBroadcastReceive(Context context, Intent intent) {
        // String.valueOf turns a missing extra into "null", which reaches the default branch and
        // is logged as unknown.
        String method = String.valueOf(intent.getStringExtra("method"));
        // One Outcome serves as the callback for whichever call is made, so every result is logged
        // under the method name.
        Outcome outcome = new Outcome(method);
        switch (method) {
            case "showInterstitialAd":
                outcome.log(String.valueOf(showInterstitialAd()));
                break;
            case "showRewardedAd":
                // Without a "placement" extra the NEUTRAL placement is used.
                showRewardedAd(outcome, enumExtra(intent, "placement", Placement.NEUTRAL));
                break;
            case "showOverlayAd":
                outcome.log(String.valueOf(showOverlayAd(enumExtra(intent, "position", Position.BOTTOM))));
                break;
            case "hideOverlayAd":
                hideOverlayAd();
                break;
            case "attemptPurchase":
                // The "sku" extra is passed on as is, null when absent.
                attemptPurchase(intent.getStringExtra("sku"), outcome);
                break;
            case "consume":
                consume(intent.getStringExtra("sku"), outcome);
                break;
            default:
                Log.w(TAG, "INVOKE of unknown method " + method);
        }
    }

    /** Takes an INVOKE intent before any activity starts; returns false for any other intent. */
    public static boolean interceptIntent(Activity activity, Intent intent) {
        if (!INVOKE_ACTION.equals(intent.getAction())) {
            return false;
        }
        // The activity serves as the context; the intent is then consumed and true tells the
        // caller not to process it further.
        emulateBroadcastReceive(activity, intent);
        return true;
    }

    private static <E extends Enum<E>> E enumExtra(Intent intent, String name, E fallback) {
        String value = intent.getStringExtra(name);
        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant, e.g.
        // "MIDDLE" for position; getDeclaringClass gives the enum type even for constants with
        // bodies.
        return value == null ? fallback : Enum.valueOf(fallback.getDeclaringClass(), value);
    }

    /** Logs the outcome of an INVOKE call. */
    private static class Outcome implements RewardCallback, InAppPaymentPurchaseCallback, InAppPaymentConsumeCallback {
        private final String method;

        Outcome(String method) {
            this.method = method;
        }

        /**
         * Every callback below ends here, so results show up under the "Enhance" tag prefixed with
         * the INVOKE method.
         */
        void log(String result) {
            Log.i(TAG, "INVOKE " + method + ": " + result);
        }

        @Override
        public void onRewardGranted(int rewardValue, RewardType rewardType) {
            log("reward granted " + rewardValue + " " + rewardType);
        }

        @Override
        public void onRewardDeclined() {
            log("reward declined");
        }

        @Override
        public void onRewardUnavailable() {
            log("reward unavailable");
        }

        @Override
        public void onPurchaseSuccess() {
            log("purchase success");
        }

        @Override
        public void onPurchaseFailed() {
            log("purchase failed");
        }

        @Override
        public void onConsumeSuccess() {
            log("consume success");
        }

        @Override
        public void onConsumeFailed() {
            log("consume failed");
        }
    }
}

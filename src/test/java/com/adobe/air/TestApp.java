package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.BillingStandIn;
import com.sun.net.httpserver.HttpServer;
import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentConsumeCallback;
import com.sysafen.enhance.sdks.implementation.inapppayment.InAppPaymentPurchaseCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts StaticPageActivity as the device does, against a configuration the test serves itself. */
class TestApp {
    final Application app = RuntimeEnvironment.getApplication();
    final BillingStandIn billing;
    final HttpServer server;
    /** The configuration served now, with ' for "; null answers 404. */
    volatile String configuration;
    /**
     * Set by start, together with activity; null before that.
     */
    ActivityController<StaticPageActivity> controller;
    StaticPageActivity activity;

    TestApp(String configuration) throws Exception {
        this.configuration = configuration;
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Read once per request so status and body come from the same value even if
            // reconfigure runs meanwhile; requests run on the server's own thread.
            String served = this.configuration;
            byte[] body = served == null ? new byte[0] : served.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, used for the empty 404 answer and
            // for an empty configuration.
            exchange.sendResponseHeaders(served == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Billing is installed in the constructor, before any activity starts.
        billing = Host.billingCatalogue(app);
        Host.installBilling(app, billing);
        setMetadata("enhance.config_url", "http://" + server.getAddress().getHostString() + ":"
                + server.getAddress().getPort() + "/config.json");
    }

    /** Sets a manifest meta-data value, as the test's own setting. */
    void setMetadata(String key, String value) {
        // Edits the package info Robolectric hands out; the payment tests also set keys after
        // start, before constructing a payment.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    TestApp start() throws Exception {
        // Counted before setup so the wait ends only on a fetch this start causes.
        int fetches = fetchLogs();
        controller = Robolectric.buildActivity(StaticPageActivity.class).setup();
        activity = controller.get();
        awaitFetch(fetches);
        return this;
    }

    void close() {
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
    }

    private static int fetchLogs() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Enhance")) {
            count += item.msg.startsWith("configuration") ? 1 : 0;
        }
        return count;
    }

    private static void awaitFetch(int before) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds, for the fetch count
        // to change; Host.settle then runs either way.
        for (int i = 0; i < 500 && fetchLogs() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Host.settle(50);
    }

    /** The device's network goes down (false) or comes back (true). */
    void network(boolean connected) throws InterruptedException {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // A null active network info stands for no connection.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
        // Only a reconnect broadcasts the connectivity change and waits for the refetch; going
        // offline just changes the shadow state.
        if (connected) {
            int fetches = fetchLogs();
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            awaitFetch(fetches);
        }
    }

    /** Serves a new configuration and lets the network come back, so Enhance fetches it. */
    void reconfigure(String newConfiguration) throws InterruptedException {
        // Set before the broadcast so the refetch serves the new text.
        configuration = newConfiguration;
        network(true);
    }

    void invoke(String method, String extra, String value) {
        // Sent from the activity and followed by idling so the handled call has run before the
        // caller asserts.
        activity.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("method", method).putExtra(extra, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True while an ad dialog for this ad unit shows. */
    static boolean showsAd(String adUnitCode) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<View>();
        if (dialog != null && dialog.isShowing()) {
            // Searches the dialog's views for text containing the unit code; a hidden or missing
            // dialog finds nothing.
            dialog.getWindow().getDecorView().findViewsWithText(found, adUnitCode, View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }

    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match, so the leading words of a message are enough.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    static void assertLogged(String tag, String text) {
        // The tag and text become the failure message.
        assertTrue(tag + ": " + text, logged(tag, text));
    }

    /** Shows a rewarded ad through Enhance and presses Close: the reward reaches the callback. */
    static void assertRewardGranted(String adUnitCode) {
        Outcomes outcomes = new Outcomes();
        Enhance.showRewardedAd(outcomes, Placement.NEUTRAL);
        assertTrue(showsAd(adUnitCode));
        Host.pressClose();
        assertEquals(Arrays.asList("granted ITEM"), outcomes.seen);
    }

    /** Records what reached a caller's callback. */
    static class Outcomes implements RewardCallback, InAppPaymentPurchaseCallback, InAppPaymentConsumeCallback {
        /**
         * Kept in arrival order; rewards record only the type, not the value.
         */
        final List<String> seen = new ArrayList<String>();

        @Override
        public void onRewardGranted(int rewardValue, RewardType rewardType) {
            seen.add("granted " + rewardType);
        }

        @Override
        public void onRewardDeclined() {
            seen.add("declined");
        }

        @Override
        public void onRewardUnavailable() {
            seen.add("unavailable");
        }

        @Override
        public void onPurchaseSuccess() {
            seen.add("purchased");
        }

        @Override
        public void onPurchaseFailed() {
            seen.add("purchase failed");
        }

        @Override
        public void onConsumeSuccess() {
            seen.add("consumed");
        }

        @Override
        public void onConsumeFailed() {
            seen.add("consume failed");
        }
    }
}

package com.adobe.air;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.BillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

/**
 * Stand-in for the Android device that runs the app: Robolectric hosts StaticPageActivity and
 * Play's billing service is answered by the billing stand-in. Each INVOKE call named in the
 * "calls" property ("method" or "method:argument") goes through the activity's sendBroadcast as
 * the wrapped app sends it; a shown ad's Close is pressed as a user would, a purchase flow is run
 * and its result handed back, and the app's log is printed as it goes.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    public static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /** The catalogue the billing stand-in serves to this app. */
    public static BillingStandIn billingCatalogue(Application app) throws Exception {
        return new BillingStandIn(app,
                "{\"productId\":\"coins_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                        + "\"price_currency_code\":\"USD\",\"title\":\"100 coins\",\"description\":\"A bag of coins\"}",
                "{\"productId\":\"premium_month\",\"type\":\"subs\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,"
                        + "\"price_currency_code\":\"USD\",\"title\":\"Premium\",\"description\":\"A month of premium\"}");
    }

    /** Lets Play's billing service resolve and bind to the stand-in, as the device's Play store would. */
    public static void installBilling(Application app, BillingStandIn billing) {
        Intent bind = new Intent(BILLING_ACTION).setPackage("com.android.vending");
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = "com.android.vending";
        resolved.serviceInfo.name = "BillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolved);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), billing);
    }

    /** Runs the main looper for the given real time, so background work can post back. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses Close on the ad dialog on screen; false when none shows. */
    public static boolean pressClose() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        ArrayList<View> found = new ArrayList<View>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Runs the flow of a purchase the activity started and hands its result back to it. */
    public static void runPurchaseFlow(Activity activity, ShadowActivity.IntentSenderRequest request) throws Exception {
        request.send();
        Intent flow = shadowOf(activity.getApplication()).getNextStartedActivity();
        Activity flowActivity = Robolectric.buildActivity(
                Class.forName(flow.getComponent().getClassName()).asSubclass(Activity.class), flow).setup().get();
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(flowActivity).getResultCode(),
                shadowOf(flowActivity).getResultIntent());
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        installBilling(app, billingCatalogue(app));

        ActivityController<StaticPageActivity> controller = Robolectric.buildActivity(StaticPageActivity.class).setup();
        StaticPageActivity activity = controller.get();
        settle(1500);

        ShadowActivity.IntentSenderRequest handled = null;
        for (String call : System.getProperty("calls", "").trim().split("[\\s,]+")) {
            if (call.isEmpty()) {
                continue;
            }
            String[] parts = call.split(":", 2);
            Intent invoke = new Intent("com.sysafen.INVOKE").putExtra("method", parts[0]);
            if (parts.length > 1) {
                String argument = parts[0].equals("showOverlayAd") ? "position"
                        : parts[0].equals("showRewardedAd") ? "placement" : "sku";
                invoke.putExtra(argument, parts[1]);
            }
            System.out.println("> INVOKE " + call);
            activity.sendBroadcast(invoke);
            settle(300);
            if (pressClose()) {
                System.out.println("> pressed Close");
            }
            ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
            if (request != null && request != handled) {
                handled = request;
                System.out.println("> purchase flow");
                runPurchaseFlow(activity, request);
            }
            settle(500);
        }
        controller.pause().stop().destroy();
    }
}

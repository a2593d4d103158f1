/*
 * Checks StaticPageActivity as the host of Enhance. The tests cover the page loaded into its web
 * view, when Enhance holds it as the foreground activity, and how the served configuration reaches
 * the ad adapters and is refetched. They also check that INVOKE requests arriving by broadcast or
 * by startActivity are handled inside the app, while other broadcasts and intents pass on.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.sysafen.enhance.Enhance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StaticPageActivityTest {
    private static final String CONFIG = "{'defaultAds':{'enabled':false},'sdks':{'enhanceads':"
            + "{'publisherId':'7','interstitialAdUnitCode':'served-interstitial','rewardedAdUnitCode':'served-rewarded'}}}";

    private TestApp app;

    @After
    public void stopServer() {
        app.close();
    }

    @Test
    public void startShowsThePageAndEnhanceHoldsTheActivityUntilItStops() throws Exception {
        app = new TestApp(CONFIG).start();

        // The adview WebView loads the bundled index.html asset.
        WebView page = app.activity.findViewById(R.id.adview);
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        assertSame(app.activity, Enhance.getForegroundActivity());
        // The start log lists the adapters Enhance started, with GoogleInAppPayment first.
        TestApp.assertLogged("Enhance", "Enhance started with [GoogleInAppPayment");

        // After pause and stop Enhance returns no foreground activity.
        app.controller.pause().stop();
        assertNull(Enhance.getForegroundActivity());
    }

    @Test
    public void servedConfigurationConfiguresTheAdapters() throws Exception {
        app = new TestApp(CONFIG).start();

        assertTrue(Enhance.showInterstitialAd());
        assertTrue(TestApp.showsAd("served-interstitial"));
    }

    @Test
    public void changedConfigurationInvalidatesOnTheNextFetch() throws Exception {
        app = new TestApp(CONFIG).start();

        // Reconfigure reconnects the network, which makes the next fetch pick up the changed unit.
        app.reconfigure(CONFIG.replace("served-interstitial", "changed-interstitial"));

        assertTrue(Enhance.showInterstitialAd());
        assertTrue(TestApp.showsAd("changed-interstitial"));
    }

    @Test
    public void failedFetchIsLoggedAndTheAppRunsOnWithNothingToServe() throws Exception {
        // A null configuration makes the server answer 404; the failed fetch is logged and nothing
        // is configured.
        app = new TestApp(null).start();

        TestApp.assertLogged("Enhance", "configuration fetch from http://");
        assertFalse(app.activity.isFinishing());
        // Even unconfigured, the rewarded invoke reports unavailable and the activity keeps
        // running.
        app.invoke("showRewardedAd", "placement", "NEUTRAL");
        TestApp.assertLogged("Enhance", "INVOKE showRewardedAd: reward unavailable");
        assertFalse(Enhance.showInterstitialAd());
    }

    @Test
    public void invokeBroadcastStaysInProcessWhileOtherBroadcastsAreSent() throws Exception {
        app = new TestApp(CONFIG).start();

        app.invoke("showInterstitialAd", "placement", "NEUTRAL");
        assertTrue(TestApp.showsAd("served-interstitial"));
        // The INVOKE broadcast above is handled in the app and not recorded as sent, so only this
        // other action appears among the broadcast intents.
        app.activity.sendBroadcast(new Intent("com.adobe.air.OTHER"));

        List<Intent> sent = shadowOf(app.app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.adobe.air.OTHER", sent.get(0).getAction());
    }

    @Test
    public void invokeIntentIsInterceptedWhileOtherIntentsStart() throws Exception {
        app = new TestApp(CONFIG).start();

        // startActivity with the INVOKE action shows the ad and launches nothing, while
        // ACTION_VIEW below is started as usual.
        app.activity.startActivity(new Intent("com.sysafen.INVOKE").putExtra("method", "showInterstitialAd"));
        assertTrue(TestApp.showsAd("served-interstitial"));
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        app.activity.startActivity(new Intent(Intent.ACTION_VIEW));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void unknownInvokeIsLoggedAndChangesNothing() throws Exception {
        app = new TestApp(CONFIG).start();

        // An unknown method opens no dialog and sends no broadcast, and the interstitial is still
        // available afterwards.
        app.invoke("noSuchCall", "sku", "coins_100");

        TestApp.assertLogged("Enhance", "INVOKE of unknown method noSuchCall");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(app.app).getBroadcastIntents().isEmpty());
        assertTrue(Enhance.showInterstitialAd());
    }
}

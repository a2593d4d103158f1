/*
 * Exercises the enhanceads adapter through Enhance with the default ads turned off. Interstitial
 * and rewarded units come from the served JSON or from manifest metadata, and the tests cover
 * their show, close and reload cycle, the rewarded decline path and the retry schedule after
 * failed loads. Shown ads are detected by TestApp.showsAd finding the ad unit code as text in the
 * latest dialog, and Host.pressClose ends them. The scheduler test builds a ReloadAdScheduler
 * directly and drives its delays by idling the main looper.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.thirdparty.common.CommonEnhanceAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EnhanceAdsTest {
    /**
     * defaultAds is off, so only the enhanceads entry supplies units.
     */
    private static final String CONFIG = "{'defaultAds':{'enabled':false},'sdks':{'enhanceads':"
            + "{'publisherId':'7','interstitialAdUnitCode':'served-interstitial','rewardedAdUnitCode':'served-rewarded'}}}";

    private TestApp app;

    @After
    public void stopServer() {
        // app stays null when the TestApp constructor throws.
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void interstitialIsShownCompletedAndReloadedAndRewardIsGranted() throws Exception {
        app = new TestApp(CONFIG).start();

        assertTrue(Enhance.showInterstitialAd());
        assertTrue(TestApp.showsAd("served-interstitial"));
        Host.pressClose();
        // After Close the dialog is gone, yet a second interstitial can show, so the adapter has
        // loaded another.
        assertFalse(TestApp.showsAd("served-interstitial"));
        assertTrue(Enhance.showInterstitialAd());
        Host.pressClose();

        TestApp.assertRewardGranted("served-rewarded");
    }

    @Test
    public void rewardedAdClosedBeforeGrantingIsDeclined() throws Exception {
        app = new TestApp(CONFIG).start();
        TestApp.Outcomes outcomes = new TestApp.Outcomes();

        Enhance.showRewardedAd(outcomes, Placement.NEUTRAL);
        // Cancelling the dialog closes the ad without a grant, so only declined reaches the
        // callback.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("declined"), outcomes.seen);
    }

    @Test
    public void offlineLoadIsRetriedWithBackOffUntilTheMaximumAndNetworkBackLoadsAtOnce() throws Exception {
        app = new TestApp(CONFIG);
        // Rewarded is switched off so the failure log counts interstitial loads alone.
        app.setMetadata("co.dorlerio.enhanceads.rewarded.enabled", "false");
        app.network(false);
        app.start();
        assertEquals(2, failedLoads()); // the first load and the retry at the start delay, 0

        // The delays double from 4000 ms; one millisecond short of each no new failure is logged,
        // and the last millisecond adds exactly one. After the fourth, the scheduler logs that the
        // maximum is reached.
        for (long delay : new long[] {4000, 8000, 16000, 32000}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 1));
            int before = failedLoads();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(before + 1, failedLoads());
        }
        TestApp.assertLogged("EnhanceAds", "[Interstitial] ReloadAdScheduler -> maxReloadAttemptsReached");
        // Five more minutes add no attempt: six failures in all, the two at start plus the four
        // scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(6, failedLoads());

        // Reconnecting loads at once, so an interstitial shows without waiting for the schedule.
        app.network(true);
        assertTrue(Enhance.showInterstitialAd());
    }

    private static int failedLoads() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EnhanceAds")) {
            // Counts each message under the adapter tag that equals onAdFailedToLoad exactly.
            count += item.msg.equals("onAdFailedToLoad") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void schedulerAddsNoSecondAttemptWhilePendingAndResetStartsTheCountAgain() {
        // Index 0 counts reloads and index 1 max-reached calls; an array lets the anonymous
        // listener change them.
        final int[] reloads = new int[2];
        CommonEnhanceAds.ReloadAdScheduler scheduler = new CommonEnhanceAds.ReloadAdScheduler.Builder()
                .setMaxReloads(1).setStartReloadDelay(100).setReloadDelay(1000).setNextDelayMultiplier(2)
                .setListener(new CommonEnhanceAds.ReloadAdScheduler.ReloadAdSchedulerListener() {
                    @Override
                    public void onReloadAd() {
                        reloads[0]++;
                    }

                    @Override
                    public void onMaxReloadAttemptsReached() {
                        reloads[1]++;
                    }
                }).build();

        scheduler.scheduleNextAttempt();
        // A second call while one attempt is pending adds nothing, as the single reload counted
        // below shows.
        scheduler.scheduleNextAttempt();
        assertTrue(scheduler.isActive());
        // Reset drops the pending attempt and starts the count again.
        scheduler.reset();
        assertFalse(scheduler.isActive());
        // After reset a fresh attempt fires at the 100 ms start delay, giving the one reload; with
        // the single allowed reload used, the next schedule reports the maximum instead.
        scheduler.scheduleNextAttempt();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        scheduler.scheduleNextAttempt();
        assertEquals(1, reloads[0]);
        assertEquals(1, reloads[1]);
    }

    @Test
    public void identifiersComeFromTheMetadataWhenTheConfigurationLacksThem() throws Exception {
        // With no sdks entry the units come from manifest metadata, here the manifest-interstitial
        // unit.
        app = new TestApp("{'defaultAds':{'enabled':false}}").start();

        assertTrue(Enhance.showInterstitialAd());
        assertTrue(TestApp.showsAd("manifest-interstitial"));
    }

    @Test
    public void publisherIdMetadataThatIsNotANumberLeavesBothFormatsUnconfigured() throws Exception {
        app = new TestApp("{'defaultAds':{'enabled':false}}");
        // A publisher id that does not parse as a number leaves both formats unconfigured, so the
        // interstitial is refused and the rewarded call reports unavailable.
        app.setMetadata("co.dorlerio.enhanceads.publisher_id", "none");
        app.start();
        TestApp.Outcomes outcomes = new TestApp.Outcomes();

        TestApp.assertLogged("EnhanceAds", "interstitials not configured");
        assertFalse(Enhance.showInterstitialAd());
        Enhance.showRewardedAd(outcomes, Placement.NEUTRAL);
        assertEquals(Arrays.asList("unavailable"), outcomes.seen);
    }

    @Test
    public void configuredPublisherIdThatIsNotANumberChangesNothing() throws Exception {
        app = new TestApp(CONFIG).start();

        // Because of the bad publisher id the whole new configuration is ignored, including the
        // changed unit.
        app.reconfigure(CONFIG.replace("'7'", "'seven'").replace("served-interstitial", "other-interstitial"));

        assertTrue(Enhance.showInterstitialAd());
        assertTrue(TestApp.showsAd("served-interstitial"));
    }

    @Test
    public void changedAdUnitArrivingWhileAnAdShowsIsAppliedWhenItCloses() throws Exception {
        app = new TestApp(CONFIG).start();
        assertTrue(Enhance.showInterstitialAd());

        // The change comes while served-interstitial shows; it stays on screen until Close, and
        // the next show uses the new unit.
        app.reconfigure(CONFIG.replace("served-interstitial", "changed-interstitial"));
        assertTrue(TestApp.showsAd("served-interstitial"));
        Host.pressClose();

        assertTrue(Enhance.showInterstitialAd());
        assertTrue(TestApp.showsAd("changed-interstitial"));
    }

    @Test
    public void disabledFormatStaysUnconfigured() throws Exception {
        app = new TestApp(CONFIG);
        // Switching the format off in metadata wins over the served unit.
        app.setMetadata("co.dorlerio.enhanceads.interstitial.enabled", "false");
        app.start();

        TestApp.assertLogged("EnhanceAds", "interstitials not configured");
        assertFalse(Enhance.showInterstitialAd());
    }
}

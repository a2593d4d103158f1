/*
 * Drives the default-ads adapter end to end under Robolectric. Each test starts StaticPageActivity
 * through TestApp against a served JSON configuration, then shows and hides the banner overlay
 * through Enhance and reads the popup window it lands in. Changed configurations are then served
 * to check which ones enable, disable, keep or replace the banner. The main looper is idled after
 * each show or hide because the popup only changes once the posted work runs.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import co.dorlerio.core.DefaultAdSdkController;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.overlay.Position;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DefaultAdsTest {
    /**
     * Single quotes stand for double quotes, and TestApp swaps them before serving; the defaultads
     * entry names the banner and rewarded units the tests look for in the shown ad views.
     */
    private static final String ENABLED = "{'defaultAds':{'enabled':true},'sdks':{'defaultads':{'publisherId':'9',"
            + "'bannerAdUnitCode':'served-banner','bannerAdSize':'BANNER','rewardedAdUnitCode':'served-rewarded'}}}";
    /**
     * Only the enabled flag contains the text true, so the replace flips defaultAds.enabled and
     * leaves everything else equal.
     */
    private static final String DISABLED = ENABLED.replace("true", "false");

    private TestApp app;

    @After
    public void stopServer() {
        app.close();
    }

    private TestApp start(String configuration) throws Exception {
        app = new TestApp(configuration);
        // Switches off the enhanceads rewarded format before starting, so the rewarded ad asserted
        // later is the one named in the defaultads configuration.
        app.setMetadata("co.dorlerio.enhanceads.rewarded.enabled", "false");
        return app.start();
    }

    /** Shows the banner at this position; returns the popup it shows in. */
    private PopupWindow showBanner(Position position) {
        assertTrue(Enhance.showOverlayAd(position));
        // Idling runs the posted show on the main looper; only after that does the shadow report
        // the popup.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.app).getLatestPopupWindow();
    }

    private static int gravity(PopupWindow popup) {
        // The popup's content sits under a window root whose WindowManager layout params carry the
        // gravity the banner was placed with.
        View window = popup.getContentView().getRootView();
        return ((WindowManager.LayoutParams) window.getLayoutParams()).gravity;
    }

    @Test
    public void bannerShowsAtTopAndAtBottomAndHidesAndRewardIsGranted() throws Exception {
        start(ENABLED);

        PopupWindow top = showBanner(Position.TOP);
        assertTrue(top.isShowing());
        assertEquals(Gravity.TOP, gravity(top));
        assertEquals("Ad served-banner", top.getContentView().getContentDescription());
        Enhance.hideOverlayAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(top.isShowing());

        PopupWindow bottom = showBanner(Position.BOTTOM);
        assertEquals(Gravity.BOTTOM, gravity(bottom));
        Enhance.hideOverlayAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bottom.isShowing());

        TestApp.assertRewardGranted("served-rewarded");
    }

    @Test
    public void controllerSwitchStartsBothAdaptersAndDisablingDestroysTheLoadedBanner() throws Exception {
        // With defaultAds disabled the controller reports off, the banner is refused and the
        // rewarded call reaches the callback as unavailable, the first outcome checked below.
        start(DISABLED);
        TestApp.Outcomes outcomes = new TestApp.Outcomes();
        assertFalse(DefaultAdSdkController.getInstance().isEnabled());
        assertFalse(Enhance.showOverlayAd(Position.TOP));
        Enhance.showRewardedAd(outcomes, Placement.NEUTRAL);

        // Serving the enabled configuration and reconnecting makes Enhance refetch it and turns
        // the controller on, so the next rewarded ad is granted after Close.
        app.reconfigure(ENABLED);
        assertTrue(DefaultAdSdkController.getInstance().isEnabled());
        Enhance.showRewardedAd(outcomes, Placement.NEUTRAL);
        Host.pressClose();
        assertEquals(Arrays.asList("unavailable", "granted ITEM"), outcomes.seen);

        // Switching back off destroys the banner loaded while on, as the log shows, and showing is
        // refused again.
        app.reconfigure(DISABLED);
        TestApp.assertLogged("DefaultAds", "[Banner] Destroy ad instance");
        assertFalse(Enhance.showOverlayAd(Position.TOP));
    }

    @Test
    public void missingConfigurationKeyClearsTheBannerIdentifiers() throws Exception {
        start(ENABLED);

        // Removing only the banner size key is enough for the banner to stop showing.
        app.reconfigure(ENABLED.replace("'bannerAdSize':'BANNER',", ""));

        assertFalse(Enhance.showOverlayAd(Position.TOP));
    }

    @Test
    public void unchangedBannerConfigurationKeepsTheBannerAndAChangedUnitReplacesIt() throws Exception {
        start(ENABLED);
        View banner = showBanner(Position.TOP).getContentView();
        Enhance.hideOverlayAd();
        shadowOf(Looper.getMainLooper()).idle();

        // Changing only the rewarded unit leaves the banner settings equal, so the very same
        // banner view is shown again.
        app.reconfigure(ENABLED.replace("served-rewarded", "changed-rewarded"));
        assertSame(banner, showBanner(Position.TOP).getContentView());
        Enhance.hideOverlayAd();
        shadowOf(Looper.getMainLooper()).idle();

        // A new banner unit yields a new view carrying the new unit in its content description.
        app.reconfigure(ENABLED.replace("served-banner", "changed-banner"));
        View changed = showBanner(Position.TOP).getContentView();
        assertNotSame(banner, changed);
        assertEquals("Ad changed-banner", changed.getContentDescription());
    }

    @Test
    public void bannerUnitChangedWhileTheBannerShowsIsUsedOnceItIsHidden() throws Exception {
        start(ENABLED);
        showBanner(Position.TOP);

        // The change arrives while the banner is on screen; the banner shown after hiding already
        // uses it.
        app.reconfigure(ENABLED.replace("served-banner", "changed-banner"));
        Enhance.hideOverlayAd();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Ad changed-banner", showBanner(Position.TOP).getContentView().getContentDescription());
    }

    @Test
    public void bannerHiddenWhileTheAppIsStoppedIsDismissedAndShowsAgainLater() throws Exception {
        start(ENABLED);
        PopupWindow banner = showBanner(Position.TOP);

        // Hiding while the activity is stopped still dismisses the popup, and after restart the
        // banner can show again, here at the bottom.
        app.controller.pause().stop();
        Enhance.hideOverlayAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(banner.isShowing());

        app.controller.start().resume();
        assertTrue(showBanner(Position.BOTTOM).isShowing());
    }
}

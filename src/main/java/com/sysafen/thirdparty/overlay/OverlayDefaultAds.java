/*
 * Wraps a third-party banner ad in the OverlayAdSdk lifecycle. Creation, loading, showing and
 * initialization each check first that the shared DefaultAdSdkController is enabled.
 * initializeSdkImpl resolves the publisher, ad unit and size, builds a reload scheduler and the
 * banner, then loads. fetchAd allows one pending request at a time and none while a banner is
 * loaded or showing. showOverlay(Position) puts the loaded banner in a PopupWindow at the top or
 * bottom of the foreground activity on the UI thread. hideOverlay dismisses it, applies any
 * identifier change that onInvalidate deferred, and fetches the next banner. The banner, the
 * window and the flags are shared between the calling thread and these UI-thread runnables.
 */
package com.sysafen.thirdparty.overlay;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import co.dorlerio.ads.BannerAd;
import co.dorlerio.ads.BannerAdListener;
import co.dorlerio.core.DataConsent;
import co.dorlerio.core.DefaultAdSdkController;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.OverlayAdSdk;
import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.enhance.sdks.implementation.overlay.Position;
import com.sysafen.thirdparty.common.CommonDefaultAds;

import org.json.JSONObject;

public class OverlayDefaultAds extends OverlayAdSdk {
    protected String adUnitCode;
    private BannerAd bannerAd;
    /**
     * Non-null only while a banner is displayed; showOverlay requires it to be null, and
     * hideOverlay sets it back to null.
     */
    private PopupWindow m_bannerWindow;
    private boolean m_isConfigured;
    private boolean m_isReady;
    private boolean m_isShowing;
    /**
     * Set by onInvalidate when identifiers change while the banner is showing; the hide runnable
     * clears it and rebuilds the instance.
     */
    private boolean postponedInvalidation;
    private CommonDefaultAds.ReloadAdScheduler reloadAdScheduler;
    /**
     * -1 means unresolved; createAdInstance, showOverlay and initializeSdkImpl each reject it.
     */
    protected int publisherId = -1;
    /**
     * refreshIdentifiers can set this to null, always together with resetting publisherId to -1.
     */
    private BannerAd.AdSize adSize = BannerAd.AdSize.BANNER;

    private boolean m_isStateKnown = true;

    public OverlayDefaultAds(){
        // Field initializers run before the constructor body, so defaultAdControllerListener is
        // already non-null when it is registered here.
        DefaultAdSdkController.getInstance().addObserver(defaultAdControllerListener);
    }

    /**
     * Its callback is empty, so controller config changes cause no action in this class.
     */
    private DefaultAdSdkController.DefaultAdSdkControllerListener defaultAdControllerListener = new DefaultAdSdkController.DefaultAdSdkControllerListener() {
        @Override
        public void onConfigChanged(JSONObject data) {
        }
    };

    /**
     * When creation is skipped, bannerAd stays null (it is null after destroyAdInstance), and
     * fetchAd and showOverlay then refuse to act.
     */
    private void createAdInstance() {

        // For example, adUnitCode "" or publisherId -1 skips creation. A null adSize always comes
        // with publisherId -1, which is excluded here.
        if(DefaultAdSdkController.getInstance().isEnabled() && publisherId!=-1 && adUnitCode != null && !adUnitCode.equals("")) {
            logDebug("[Banner] Create ad instance");

            bannerAd = new BannerAd(Enhance.getForegroundActivity(), adUnitCode);

            bannerAd.setPublisherId(publisherId);
            bannerAd.setAdSize(adSize);
            bannerAd.setAdListener(new BannerAdListener() {
                @Override
                public void onAdError(int errorCode) {
                    logDebug("onAdError [errorCode: " + errorCode + "]");
                    // Ends the load in progress, as a failed load does.
                    m_isStateKnown = true;
                    onOverlayAdUnavailable();
                    reloadAdScheduler.scheduleNextAttempt();
                }

                @Override
                public void onAdFailedToLoad() {
                    logDebug("onAdLoaded");

                    m_isReady = false;
                    // Ends the pending request so that the scheduler's retry gets past fetchAd's
                    // in-flight guard.
                    m_isStateKnown = true;
                    onOverlayAdUnavailable();
                    reloadAdScheduler.scheduleNextAttempt();
                }

                @Override
                public void onAdLoaded() {
                    logDebug("onAdLoaded");

                    m_isReady = true;
                    m_isStateKnown = true;
                    onOverlayAdReady();

                    // Returns the scheduler to its starting state after a successful load.
                    reloadAdScheduler.reset();
                }
            });
        }else{
            logDebug("[Banner] DefaultAds feature is disabled or identifiers are incorrect. Skip ad creation.");
        }
    }

    private void createPopupWindow(Activity activity) {
        // The banner view itself becomes the popup's content, full width and as tall as it needs.
        m_bannerWindow = new PopupWindow(bannerAd, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // The activity's system UI visibility flags are copied onto the popup content, so showing
        // the banner asks for the same system bar state as the activity.
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        m_bannerWindow.getContentView().setSystemUiVisibility(flags);
    }

    private void destroyAdInstance() {
        // A displayed banner is never torn down; onInvalidate defers through postponedInvalidation
        // instead.
        if (!m_isShowing) {
            logDebug("[Banner] Destroy ad instance");

            try {
                // The listener is detached first so that late callbacks from the old banner cannot
                // change the flags the new one relies on.
                bannerAd.setAdListener(null);
                bannerAd.destroy();
                bannerAd = null;

                // Sends the unavailable notice only if the host was last told a banner was ready.
                if (m_isReady) {
                    onOverlayAdUnavailable();
                }
                m_isReady = false;
                // Reset so that a request left pending on the destroyed banner does not block
                // loading the new one.
                m_isStateKnown = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void fetchAd() {
        // The checks run in order, and the first one that fails logs its reason. For example,
        // after a skipped creation, bannerAd is null and no load starts. Any Exception or Error is
        // caught and printed.
        try {
            if (!DefaultAdSdkController.getInstance().isEnabled()) {
                logDebug("[Banner] Can't load ad. Reason: Controller is disabled.");
                return;
            }else if (bannerAd == null) {
                logDebug("[Banner] Can't load ad. Reason: Ad instance is not created.");
                return;
            }else if (!m_isConfigured) {
                logDebug("[Banner] Can't load ad. Reason: Adapter is not configured yet.");
                return;
            }else if (m_isReady) {
                logDebug("[Banner] Can't load ad. Reason: Ad is already loaded.");
                return;
            } else if (!m_isStateKnown) {
                logDebug("[Banner] Can't load ad. Reason: Ad was aready requested to load and not finish yet.");
                return;
            } else if(m_isShowing){
                logDebug("Ad is showing. Ignore ad load call.");
                return;
            }else{
                // Set before loadAd so that a repeat call during the request is refused; the load
                // callbacks and onAdError set it back.
                m_isStateKnown = false;
                onOverlayAdLoading();
                bannerAd.loadAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }


    private void invalidateAdInstance() {
        if (!m_isShowing) {
            logDebug("[Banner] Invalidate ad instance");

            destroyAdInstance();

            createAdInstance();
        }
    }

    /**
     * Starts at true and returns false only when a complete config parses and matches the stored
     * values. Sizes are compared by name in upper case, so a config of "banner" matches a stored
     * size named "BANNER". A missing config value clears the identifiers and returns true. A
     * non-numeric publisherId stores nothing but still returns true.
     */
    private boolean refreshIdentifiers() {
        boolean identifiersWereChanged = true;

        logDebug("[Banner] Refresh identifiers");

        // Clears the identifiers only when a banner exists; with no banner, the config is read
        // even if the controller is disabled. After a clear, a rebuild's createAdInstance skips
        // creation.
        if(!DefaultAdSdkController.getInstance().isEnabled() && bannerAd!=null){
            publisherId = -1;
            adUnitCode = null;
            adSize = null;
        }else{
            String tempPublisherId = getSdkConfiguration("publisherId");
            String tempAdUnitCode = getSdkConfiguration("bannerAdUnitCode");
            String tempAdSize = getSdkConfiguration("bannerAdSize");

            int currentPublisherId = -1;
            String currentAdUnitCode = null;
            String currentAdSize = null;

            if (tempPublisherId != null && tempAdUnitCode != null && tempAdSize != null) {
                try {
                    currentPublisherId = Integer.parseInt(tempPublisherId);
                    currentAdUnitCode = tempAdUnitCode;
                    currentAdSize = tempAdSize;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (currentPublisherId != -1 && currentAdUnitCode != null && currentAdSize != null) {
                    // Check if currect identifiers can be used to create new ad instance
                    if (!(publisherId == currentPublisherId && adUnitCode != null && adUnitCode.equals(currentAdUnitCode) && adSize != null && adSize.name.toUpperCase().equals(currentAdSize.toUpperCase()))) {
                        publisherId = currentPublisherId;
                        adUnitCode = currentAdUnitCode;
                        adSize = BannerAd.AdSize.getAdSize(currentAdSize);
                    } else {
                        //nothing changed
                        identifiersWereChanged = false;
                    }
                }
            } else {
                publisherId = -1;
                adUnitCode = null;
                adSize = null;
            }
        }


        return identifiersWereChanged;
    }

    @Override
    public boolean autoConfirmDataConsentOptIn() {
        return true;
    }

    /**
     * Protected so that a subclass can supply a different shared instance for the three consent
     * getters below.
     */
    protected CommonDefaultAds getCommonInstance(){
        return CommonDefaultAds.getInstance();
    }

    @Override
    public DataConsent.Type getDataConsentGivenType() {
        return getCommonInstance().getDataConsentGivenType();
    }

    @Override
    public DataConsent.Status getDataConsentStatus() {
        return getCommonInstance().getDataConsentStatus();
    }

    @Override
    public DataConsent.Type getRecommendedDataConsentType() {
        return getCommonInstance().getRecommendedDataConsentType();
    }

    @Override
    public String getSdkId() {
        return "defaultads";
    }

    @Override
    public String getSdkName() {
        return "DefaultAds";
    }

    @Override
    public String getSdkVersion() {
        return "0.0.3";
    }

    @Override
    public void hideOverlay() {

        // m_isShowing is cleared here on the calling thread, before the runnable is posted, so a
        // second call returns at once instead of posting a second dismiss.
        if (m_isConfigured && m_isShowing && m_bannerWindow != null && bannerAd != null) {
            m_isShowing = false;
            // Without a foreground activity, the banner's own activity runs the hide.
            final Activity activity = Enhance.getForegroundActivity() != null ? Enhance.getForegroundActivity() : (Activity) bannerAd.getContext();
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked again on the UI thread because the window may have changed
                            // between posting and running.
                            if (m_bannerWindow != null) {
                                logDebug("hide banner");
                                try {
                                    ((ViewGroup)bannerAd.getParent()).removeView(bannerAd);
                                }catch (Exception e){

                                }
                                // The window is dismissed and released before the rebuild below,
                                // so invalidateAdInstance sees a banner that is not displayed.
                                m_bannerWindow.dismiss();
                                m_bannerWindow = null;
                                // Applies identifier changes that arrived while the banner showed.
                                if (postponedInvalidation) {
                                    postponedInvalidation = false;
                                    invalidateAdInstance();
                                }
                                // Showing used up the loaded banner, so this preloads the next
                                // one, on the rebuilt instance if a rebuild just ran.
                                fetchAd();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } catch (Error e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initializeSdkImpl() {
        if(!DefaultAdSdkController.getInstance().isEnabled()){
            logDebug("[Banner] DefaultAds feature is disabled. Skip initialization.");
        }else{
            refreshIdentifiers();
            // If any of these fails, the adapter stays unconfigured, and a later onInvalidate
            // tries initialization again.
            if(publisherId>-1 && adUnitCode!=null && CommonDefaultAds.getInstance()!=null && CommonDefaultAds.getInstance().isConfigured()) {
                try {
                    logDebug("configured");

                    reloadAdScheduler = new CommonDefaultAds.ReloadAdScheduler.Builder()
                            .setMaxReloads(Integer.MAX_VALUE)
                            .setStartReloadDelay(0)
                            .setReloadDelay(2200)
                            .setMaxReloads(5)
                            .setNextDelayMultiplier(2)
                            .setListener(new CommonDefaultAds.ReloadAdScheduler.ReloadAdSchedulerListener() {
                                @Override
                                public void onMaxReloadAttemptsReached() {
                                    logDebug("[Banner] ReloadAdScheduler -> maxReloadAttemptsReached");
                                }

                                @Override
                                public void onReloadAd() {
                                    logDebug("[Banner] ReloadAdScheduler -> reloadAd");
                                    fetchAd();
                                }
                            })
                            .build();

                    // Runs after the scheduler exists, because the banner listener schedules
                    // retries, and before m_isConfigured is set, because fetchAd returns early
                    // until then.
                    createAdInstance();

                    logDebug("configured");

                    m_isConfigured = true;
                    fetchAd();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            } else {
                logDebug("banner not configured");
            }
        }
    }

    @Override
    public void networkIsConnected() {
        // Starts a load only when the adapter is idle: configured, no request pending, no banner
        // held or on screen, and the scheduler not active.
        if (m_isConfigured && m_isStateKnown && !m_isReady && !m_isShowing && !reloadAdScheduler.isActive()) {
            logDebug("[Banner] networkIsConnected: load interstitial ad");
            reloadAdScheduler.reset();
            fetchAd();
        }
    }

    @Override
    protected void onDataConsentStatusChange(DataConsent.Status oldStatus, DataConsent.Status newStatus) {

    }

    @Override
    protected void onInvalidate(Sdk.InvalidateReason invalidateReason) {

        logDebug("[Banner] onInvalidate");

        boolean reloadAdRequired = false;

        // Before configuration, every invalidation reason retries full initialization, so the
        // adapter can come up once the controller is enabled or the config arrives.
        if(!m_isConfigured){
            initializeSdkImpl();
        }else{
            if (invalidateReason == Sdk.InvalidateReason.CHANGED_IDENTIFIERS) {
                // A true result also covers a controller that was disabled or a config that went
                // incomplete; the rebuild then leaves no banner.
                reloadAdRequired = refreshIdentifiers();
            }

            if (reloadAdRequired) {
                // destroyAdInstance would refuse while the banner is showing, so the rebuild is
                // handed to the hide runnable instead.
                if (m_isShowing) {
                    logDebug("[Banner] Postpone ad instance invalidation");
                    postponedInvalidation = true;
                } else {
                    invalidateAdInstance();
                    fetchAd();
                }
            } else {
                logDebug("[Banner] Invalidation not required");
            }
        }
    }

    @Override
    public void refreshOverlay() {

    }

    @Override
    public boolean requiresDataConsent() {
        return false;
    }

    @Override
    public boolean requiresWaterfallSdkConfigToInit() {
        return true;
    }

    @Override
    public boolean showOverlay(float x, float y, float width, float height) {
        return showOverlay(x,y,width,height,null);

    }

    @Override
    public boolean showOverlay(float x, float y, float width, float height, String placementName) {
        // Always returns false, whatever the coordinates; only the Position overloads can display
        // the banner.
        return false;
    }

    @Override
    public boolean showOverlay(Position position) {
        return showOverlay(position ,null);
    }
    @Override
    public boolean showOverlay(final Position position, String placementName) {

        // The outer checks cover the controller, the banner, the identifiers and a loaded ad; when
        // they fail, the log notes that nothing can be shown.
        if (DefaultAdSdkController.getInstance().isEnabled() && bannerAd!=null && publisherId!=-1 && adUnitCode!=null && m_isReady) {
            if (m_isConfigured && bannerAd != null) {
                final Activity activity = Enhance.getForegroundActivity();

                // m_isShowing is set on the calling thread before posting, so a second call made
                // before the runnable runs cannot post another one.
                if (activity != null && m_bannerWindow == null && !m_isShowing && m_isReady) {

                    m_isShowing = true;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (m_bannerWindow == null) {
                                    logDebug("show banner at position: " + position);
                                    createPopupWindow(activity);

                                    // The loaded banner counts as used as soon as it is placed,
                                    // and the host is told that nothing is ready.
                                    m_isReady = false;
                                    onOverlayAdUnavailable();

                                    View view = activity.getWindow().getDecorView().getRootView();

                                    // Any position other than TOP, including null, places the
                                    // banner at the bottom.
                                    if (position == Position.TOP) {
                                        m_bannerWindow.showAtLocation(view, Gravity.TOP, 0, 0);
                                    } else {
                                        m_bannerWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                                    }
                                }
                            } catch (Exception e) {
                                // A failed display resets the showing state and tries to load
                                // again; because m_isReady may already be false, fetchAd can
                                // proceed.
                                e.printStackTrace();
                                m_isShowing = false;
                                m_bannerWindow = null;
                                fetchAd();
                            } catch (Error e) {
                                e.printStackTrace();
                                m_isShowing = false;
                                m_bannerWindow = null;
                                fetchAd();
                            }
                        }
                    });

                    // true only means the display was posted to the UI thread; a failure there is
                    // handled inside the runnable and does not reach this result.
                    return true;
                }
            }
        } else {
            logDebug("[Banner] Can't show defaultAd");
        }

        return false;
    }

}

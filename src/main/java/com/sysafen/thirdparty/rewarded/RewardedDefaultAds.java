/*
 * Adapts a rewarded ad from the co.dorlerio library to the RewardedAdSdk interface, and works only
 * while DefaultAdSdkController reports the feature enabled. Initialization reads the publisher and
 * ad unit identifiers from the waterfall configuration, builds a retry scheduler, creates one
 * RewardedAd and starts its first load. Four flags steer every step: m_isConfigured gates all
 * work, m_isStateKnown is false while a load is in flight, m_isReady marks a loaded ad and
 * m_isShowing blocks loading and teardown while an ad is on screen. The ad's listener updates
 * these flags, reports to the base class and triggers the next load or retry.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import co.dorlerio.ads.RewardedAd;
import co.dorlerio.ads.RewardedAdListener;
import co.dorlerio.core.DataConsent;
import co.dorlerio.core.DefaultAdSdkController;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonDefaultAds;

import org.json.JSONObject;

public class RewardedDefaultAds extends RewardedAdSdk {

    /**
     * -1 means no publisher id, and createAdInstance builds nothing while it holds.
     * refreshIdentifiers resets it to -1 when the configuration is missing or the controller is
     * disabled.
     */
    protected int       publisherId = -1;

    protected String    adUnitCode;

    /**
     * Becomes true only at the end of a successful initializeSdkImpl, after the scheduler and the
     * ad instance exist. Code guarded by this flag can therefore use reloadAdScheduler without a
     * null check.
     */
    boolean             m_isConfigured;
    /**
     * While true, fetchAd, destroyAdInstance and invalidateAdInstance do nothing, so the ad on
     * screen is never reloaded or torn down.
     */
    boolean             m_isShowing;
    private boolean     m_isReady;
    /**
     * False only between the loadAd request in fetchAd and its onAdLoaded or onAdFailedToLoad
     * callback, or a destroy. This stops a second load from overlapping the first.
     */
    private boolean     m_isStateKnown = true;

    /**
     * Placement of the ad currently or last shown, because the click callback carries no placement
     * of its own.
     */
    private Placement   m_shownPlacement = Placement.NEUTRAL;

    /**
     * Set when identifiers change while an ad is showing, so that onAdClosed rebuilds the instance
     * once the ad is off screen.
     */
    private boolean                             postponedInvalidation;
    private RewardedAd                     rewardedAd;
    private CommonDefaultAds.ReloadAdScheduler  reloadAdScheduler;

    public RewardedDefaultAds() {
        DefaultAdSdkController.getInstance().addObserver(defaultAdControllerListener);
    }

    private void createAdInstance() {

        // While the controller is disabled, or the identifiers are unset or empty, no ad is built
        // and rewardedAd stays null. fetchAd and isAvailable then refuse to load or to report an
        // ad.
        if (!DefaultAdSdkController.getInstance().isEnabled() || publisherId == -1 || adUnitCode == null || adUnitCode.equals("")) {

            logDebug ("[Rewarded] DefaultAds feature is disabled or identifiers are incorrect. Skip ad creation.");
            return;
        }

        logDebug("[Rewarded] Create ad instance");

        // The ad is bound to whichever activity is in the foreground when the instance is created.
        rewardedAd = new RewardedAd(Enhance.getForegroundActivity(), adUnitCode);
        rewardedAd.setPublisherId(publisherId);

        rewardedAd.setAdListener(new RewardedAdListener() {
            @Override
            public void onAdClicked() {

                logDebug("onAdClicked");
                // Clicks are reported against the placement stored by showRewardedAd.
                onRewardedAdClicked(m_shownPlacement);
            }

            @Override
            public void onAdClosed() {

                logDebug("onAdClosed");

                // Cleared before anything else, because invalidateAdInstance and fetchAd both
                // ignore calls while an ad is showing.
                m_isShowing = false;

                onRewardedAdCompleted();

                //
                // Postponed ad instance invalidation
                //
                if (postponedInvalidation) {

                    postponedInvalidation = false;
                    invalidateAdInstance();
                }

                // Runs after any postponed rebuild, so the next load goes to the new instance.
                // m_isReady is already false from showRewardedAd, so fetchAd does not refuse this
                // load.
                fetchAd();
            }

            @Override
            public void onAdError(int errorCode) {

                logDebug("onAdError [errorCode: " + errorCode + "]");
            }

            @Override
            public void onAdFailedToLoad() {

                logDebug("onAdFailedToLoad");

                // Marking the request as finished lets the retry from the scheduler pass the
                // in-flight check in fetchAd.
                m_isReady = false;
                m_isStateKnown = true;

                onRewardedAdUnavailable(Placement.ANY);

                // Only a failed load schedules a retry; onAdError just logs.
                reloadAdScheduler.scheduleNextAttempt();
            }

            @Override
            public void onAdLoaded() {

                logDebug("onAdLoaded");

                m_isReady = true;
                m_isStateKnown = true;

                onRewardedAdReady(Placement.ANY);
                // A successful load resets the scheduler, so a later failure starts a fresh retry
                // sequence.
                reloadAdScheduler.reset();
            }

            @Override
            public void onAdOpened() {

                logDebug("onAdOpened");
            }

            @Override
            public void onRewarded() {

                logDebug("onRewarded");
                // Every reward callback grants an amount of 0 with RewardType.ITEM, because the
                // callback carries no amount.
                onRewardedAdGranted (0, RewardType.ITEM);
            }

        });
    }

    private void destroyAdInstance() {

        // An ad on screen is never torn down here. For that case, onInvalidate sets
        // postponedInvalidation instead.
        if (m_isShowing) {

            return;
        }

        logDebug("[Rewarded] Destroy ad instance");

        try {

            // Detaching the listener first stops late callbacks from the old ad from changing
            // these flags. For the same reason m_isStateKnown is forced back to true below, since
            // a pending load result will never arrive.
            rewardedAd.setAdListener(null);
            rewardedAd.destroy();
            rewardedAd = null;

            // Unavailability is reported only when a loaded ad is discarded. If rewardedAd is
            // null, the first call above throws, the catch logs it and the flags keep their
            // values.
            if (m_isReady) {

                onRewardedAdUnavailable(Placement.ANY);
            }

            m_isReady = false;
            m_isStateKnown = true;
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void fetchAd() {

        // The checks run in order and the first match only logs, so a refused call has no side
        // effect.
        if (!DefaultAdSdkController.getInstance().isEnabled()) {

            logDebug ("[Interstitial] Can't load ad. Reason: Controller is disabled.");

        } else if (rewardedAd == null) {

            logDebug ("[Rewarded] Can't load ad. Reason: Ad instance is not created.");

        } else if (!m_isConfigured) {

            logDebug ("[Rewarded] Can't load ad. Reason: Adapter is not configured yet.");

        } else if (m_isReady) {

            logDebug ("[Rewarded] Can't load ad. Reason: Ad is already loaded.");

        } else if (!m_isStateKnown) {

            logDebug ("[Rewarded] Can't load ad. Reason: Ad was aready requested to load and not finish yet.");

        } else if (m_isShowing) {

            logDebug ("Ad is showing. Ignore ad load call.");

        } else {

            // Cleared before loadAd so that any further fetchAd in the meantime is refused; the
            // listener sets it back when the load ends.
            m_isStateKnown = false;

            onRewardedAdLoading();
            rewardedAd.loadAd();
        }
    }

    /**
     * Does nothing while an ad is showing, which is why onInvalidate postpones the rebuild in that
     * case.
     */
    private void invalidateAdInstance() {

        if (m_isShowing) {

            return;
        }

        logDebug ("[Rewarded] Invalidate ad instance");

        destroyAdInstance();
        createAdInstance();
    }

    /**
     * Re-reads publisherId and rewardedAdUnitCode from the SDK configuration and reports whether
     * the stored identifiers were replaced or cleared. onInvalidate uses the result to decide
     * whether to rebuild.
     */
    private boolean refreshIdentifiers() {

        logDebug("[Rewarded] Refresh identifiers");

        // Starts as true, so only a parsed pair equal to the stored one returns false. A
        // publisherId that fails to parse leaves the stored identifiers unchanged but still
        // returns true.
        boolean identifiersWasChanged = true;

        // When the controller is disabled and an instance exists, the identifiers are cleared. A
        // rebuild through invalidateAdInstance then creates no new ad.
        if (!DefaultAdSdkController.getInstance().isEnabled() && rewardedAd != null) {

            publisherId = -1;
            adUnitCode = null;

            return true;
        }

        int newPublisherId = -1;
        String newAdUnitCode = null;

        String publisherIdConfiguration = getSdkConfiguration("publisherId");
        String adUnitCodeConfiguration = getSdkConfiguration("rewardedAdUnitCode");

        if (publisherIdConfiguration != null && adUnitCodeConfiguration != null) {

            try {
                newPublisherId = Integer.parseInt(publisherIdConfiguration);
                newAdUnitCode = adUnitCodeConfiguration;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (newPublisherId != -1 && newAdUnitCode != null) {

                // Example: stored 42 and "abc" compared with configuration "42" and "abc" returns
                // false. Configuration "43" with "abc" replaces publisherId and returns true.
                if (publisherId == newPublisherId && adUnitCode != null && adUnitCode.equals(newAdUnitCode)) {

                    identifiersWasChanged = false;
                } else {

                    publisherId = newPublisherId;
                    adUnitCode = newAdUnitCode;
                }
            }

        } else {

            // If either key is missing, both identifiers are cleared, so the next createAdInstance
            // builds nothing.
            publisherId = -1;
            adUnitCode = null;

            return true;
        }

        return identifiersWasChanged;
    }


    //region DefaultAdSdkControllerListener

    private DefaultAdSdkController.DefaultAdSdkControllerListener defaultAdControllerListener = new DefaultAdSdkController.DefaultAdSdkControllerListener() {
        @Override
        public void onConfigChanged(JSONObject config) {
        }
    };

    //endregion


    //region RewardedAdSdk implementation

    @Override
    public String getSdkName () {

        return "DefaultAds";
    }

    @Override
    public String getSdkId () {

        return "defaultads";
    }

    @Override
    public String getSdkVersion () {

        return "0.0.3";
    }

    @Override
    public boolean requiresWaterfallSdkConfigToInit() {

        return true;
    }

    @Override
    protected void initializeSdkImpl () {

        if (!DefaultAdSdkController.getInstance().isEnabled()) {

            logDebug ("[Rewarded] DefaultAds feature is disabled. Skip initialization.");

            return;
        }

        // Identifiers are read before the check below. If they, or the shared CommonDefaultAds
        // setup, are missing, init returns with m_isConfigured false, and onInvalidate can retry
        // it later.
        refreshIdentifiers();

        if (publisherId <= -1 || adUnitCode == null || CommonDefaultAds.getInstance() == null || !CommonDefaultAds.getInstance().isConfigured()) {

            logDebug("not configured");
            return;
        }

        try {

            // The scheduler is built before the ad instance because the ad's listener calls it on
            // every load result. Its onReloadAd goes through fetchAd, so every guard in fetchAd
            // still applies.
            reloadAdScheduler = new CommonDefaultAds.ReloadAdScheduler.Builder()
                                                    .setMaxReloads(Integer.MAX_VALUE)
                                                    .setStartReloadDelay(0)
                                                    .setReloadDelay(2200)
                                                    .setMaxReloads(5)
                                                    .setNextDelayMultiplier(2)
                                                    .setListener(new CommonDefaultAds.ReloadAdScheduler.ReloadAdSchedulerListener() {
                                                        @Override
                                                        public void onMaxReloadAttemptsReached() {

                                                            logDebug ("[Rewarded] ReloadAdScheduler -> maxReloadAttemptsReached");
                                                        }

                                                        @Override
                                                        public void onReloadAd() {

                                                            logDebug ("[Rewarded] ReloadAdScheduler -> reloadAd");
                                                            fetchAd();
                                                        }
                                                    })
                                                    .build();

            createAdInstance();

            // Must be set before fetchAd, which refuses to load until the adapter is configured.
            m_isConfigured = true;

            fetchAd();

        } catch (Exception e) {

            // A throw before m_isConfigured is set leaves the adapter unconfigured. A throw from
            // fetchAd leaves it configured.
            e.printStackTrace();

        } catch (Error e) {

            e.printStackTrace();
        }
    }

    @Override
    public boolean isAvailable (Placement placement) {

        try {

            // The local ready flag and the ad's own isLoaded must both agree, and any throwable
            // reports the ad as unavailable.
            return DefaultAdSdkController.getInstance().isEnabled() &&
                   m_isConfigured &&
                   m_isReady &&
                   rewardedAd != null &&
                   rewardedAd.isLoaded();

        } catch (Exception | Error e) {

            return false;
        }
    }

    @Override
    public boolean requiresDataConsent () {
        return false;
    }

    @Override
    public boolean autoConfirmDataConsentOptIn () {
        return true;
    }

    @Override
    public DataConsent.Status getDataConsentStatus () {
        // Goes through getCommonInstance, which a subclass can override, rather than the singleton
        // directly.
        return getCommonInstance().getDataConsentStatus();
    }

    @Override
    public DataConsent.Type getRecommendedDataConsentType () {

        return getCommonInstance().getRecommendedDataConsentType();
    }

    @Override
    public DataConsent.Type getDataConsentGivenType () {

        return getCommonInstance().getDataConsentGivenType();
    }

    @Override
    protected void onInvalidate (final Sdk.InvalidateReason reason) {

        logDebug("[Rewarded] onInvalidate");

        //
        // If not configured should try to init feature
        //
        if (!m_isConfigured) {

            // An unconfigured adapter retries full initialization for any reason, instead of
            // rebuilding the ad.
            initializeSdkImpl();
            return;
        }

        //
        // By default invalidating of ad controller is disabled
        //
        boolean needToRefreshAdController = false;

        // Only CHANGED_IDENTIFIERS can trigger a rebuild, and only when refreshIdentifiers reports
        // a change.
        if (reason == Sdk.InvalidateReason.CHANGED_IDENTIFIERS) {

            needToRefreshAdController = refreshIdentifiers();
        }

        if (!needToRefreshAdController) {

            logDebug ("[Rewarded] Invalidation not required");
            return;
        }

        //
        // if ad is visible - then postpone invalidation of ad
        //
        if (m_isShowing) {

            logDebug ("[Rewarded] Postpone ad instance invalidation");

            postponedInvalidation = true;
        } else {

            invalidateAdInstance();
            // invalidateAdInstance leaves the new instance unloaded, so a load is started straight
            // away.
            fetchAd();
        }
    }

    @Override
    protected void onDataConsentStatusChange (DataConsent.Status oldStatus, DataConsent.Status newStatus) {

    }

    @Override
    public void showRewardedAd (RewardCallback callback, final Placement placement) {

        // Callbacks are registered before any check, so that the failure reported below reaches
        // this caller.
        initCallbacks(callback, placement);

        // A show that fails here also asks the scheduler for another load attempt.
        if (!m_isConfigured || !m_isReady) {

            logDebug ("not configured");
            onRewardedAdFailedToShow(placement);

            // The scheduler only exists once initialization got that far
            if (reloadAdScheduler != null) {
                reloadAdScheduler.scheduleNextAttempt();
            }

            return;
        }

        try {

            final Activity activity = Enhance.getForegroundActivity();

            logDebug("rewarded: show");

            m_shownPlacement = placement;

            // Cleared before the UI-thread task runs, so a second show call in between fails
            // instead of showing the same ad twice.
            m_isReady = false;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Set on the UI thread just before showAd. onAdClosed or a failed show
                        // clears it.
                        m_isShowing = true;

                        onRewardedAdShowing(placement);
                        // The ad is used up by this show, so all placements are told it is gone
                        // before showAd.
                        onRewardedAdUnavailable(Placement.ANY);

                        rewardedAd.showAd();
                    } catch (Exception e) {

                        e.printStackTrace();
                        // No close callback will follow a throw, so the flag is reset here. A
                        // reload is scheduled because m_isReady is already false.
                        m_isShowing = false;
                        onRewardedAdFailedToShow(placement);
                        reloadAdScheduler.scheduleNextAttempt();
                    } catch (Error e) {

                        e.printStackTrace();
                        m_isShowing = false;
                        onRewardedAdFailedToShow(placement);
                        reloadAdScheduler.scheduleNextAttempt();
                    }
                }
            });

        } catch (Exception e) {

            // Reached when getting the activity or posting the task throws. m_isReady is already
            // false, so a reload is scheduled to replace the ad.
            e.printStackTrace();
            onRewardedAdFailedToShow(placement);
            reloadAdScheduler.scheduleNextAttempt();

        } catch (Error e) {

            e.printStackTrace();
            onRewardedAdFailedToShow(placement);
            reloadAdScheduler.scheduleNextAttempt();
        }
    }

    @Override
    public void networkIsConnected () {

        // m_isConfigured is tested first, so reloadAdScheduler is touched only after
        // initialization has built it. The load is also skipped while one is in flight, while an
        // ad is loaded or showing, or while retries are running.
        if (!m_isConfigured || !m_isStateKnown || m_isReady || m_isShowing || reloadAdScheduler.isActive()) {
            return;
        }

        //
        // If ad should be loaded and connection was restored then try immediate load of ad.
        //
        logDebug("[Rewarded] networkIsConnected: load interstitial ad");

        // Restarts the retry sequence before the immediate load.
        reloadAdScheduler.reset();
        fetchAd();
    }

    //endregion

    protected CommonDefaultAds getCommonInstance() {

        return CommonDefaultAds.getInstance();
    }
}

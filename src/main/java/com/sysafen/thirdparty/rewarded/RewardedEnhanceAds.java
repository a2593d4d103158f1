/*
 * Loads and shows one rewarded ad from the co.dorlerio library behind the RewardedAdSdk interface.
 * It reads the publisher and ad unit identifiers from the waterfall configuration or, when those
 * keys are absent, from app metadata. initializeSdkImpl needs a metadata enable flag and a
 * configured CommonEnhanceAds; it then builds a retry scheduler, creates the ad and requests the
 * first load. The flags m_isConfigured, m_isStateKnown, m_isReady and m_isShowing gate loading,
 * showing and rebuilding, and the ad's listener keeps them current. In test mode, fixed
 * identifiers replace the configured ones and identifier changes are ignored.
 */
package com.sysafen.thirdparty.rewarded;

import android.app.Activity;

import co.dorlerio.ads.RewardedAd;
import co.dorlerio.ads.RewardedAdListener;
import co.dorlerio.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.RewardedAdSdk;
import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;
import com.sysafen.thirdparty.common.CommonEnhanceAds;

public class RewardedEnhanceAds extends RewardedAdSdk {

    /**
     * -1 marks an unknown publisher, and initializeSdkImpl stops while it or adUnitCode is unset.
     */
    private int         publisherId = -1;

    private String      adUnitCode;

    /**
     * Becomes true only once the scheduler and the ad instance exist. That is what lets
     * networkIsConnected and the show path call the scheduler after testing this flag.
     */
    boolean             m_isConfigured;
    /**
     * While true, calls to load, destroy or rebuild the ad have no effect.
     */
    boolean             m_isShowing;
    private boolean     m_isReady;
    /**
     * False while a loadAd request is outstanding; the load result callbacks and destroyAdInstance
     * set it back to true.
     */
    private boolean     m_isStateKnown = true;

    private Placement   m_shownPlacement = Placement.NEUTRAL;

    /**
     * Records an identifier change that arrived during a show; onAdClosed applies it.
     */
    private boolean                             postponedInvalidation;
    private RewardedAd                          rewardedAd;
    private CommonEnhanceAds.ReloadAdScheduler  reloadAdScheduler;


    private void createAdInstance() {

        // Does no identifier check of its own. Callers reach it only after initializeSdkImpl has
        // validated the identifiers or refreshIdentifiers has stored a new valid pair.
        logDebug("[Rewarded] Create ad instance");

        rewardedAd = new RewardedAd(Enhance.getForegroundActivity(), adUnitCode);
        rewardedAd.setPublisherId(publisherId);

        rewardedAd.setAdListener(new RewardedAdListener() {
            @Override
            public void onAdClicked() {

                logDebug("onAdClicked");
                // The placement comes from showRewardedAd, because the click callback has none.
                onRewardedAdClicked(m_shownPlacement);
            }

            @Override
            public void onAdClosed() {

                logDebug("onAdClosed");

                // Cleared first, because invalidateAdInstance and fetchAd both ignore calls while
                // it is set.
                m_isShowing = false;

                onRewardedAdCompleted();

                //
                // Postponed ad instance invalidation
                //
                if (postponedInvalidation) {

                    postponedInvalidation = false;
                    invalidateAdInstance();
                }

                // Loads on the current instance, which is the rebuilt one if a postponed
                // invalidation just ran.
                fetchAd();
            }

            @Override
            public void onAdError(int errorCode) {

                logDebug("onAdError [errorCode: " + errorCode + "]");
            }

            @Override
            public void onAdFailedToLoad() {

                logDebug("onAdFailedToLoad");

                m_isReady = false;
                // Ending the request here lets the scheduled retry pass the in-flight check in
                // fetchAd.
                m_isStateKnown = true;

                onRewardedAdUnavailable(Placement.ANY);

                reloadAdScheduler.scheduleNextAttempt();
            }

            @Override
            public void onAdLoaded() {

                logDebug("onAdLoaded");

                m_isReady = true;
                m_isStateKnown = true;

                onRewardedAdReady(Placement.ANY);
                // Resets the scheduler after a success, so a later failure begins a new sequence
                // of attempts.
                reloadAdScheduler.reset();
            }

            @Override
            public void onAdOpened() {

                logDebug("onAdOpened");
            }

            @Override
            public void onRewarded() {

                logDebug("onRewarded");
                // Every reward callback grants an amount of 0 with RewardType.ITEM.
                onRewardedAdGranted (0, RewardType.ITEM);
            }

        });
    }

    private void destroyAdInstance() {

        // A showing ad is left intact, and onInvalidate defers the rebuild through
        // postponedInvalidation.
        if (m_isShowing) {

            return;
        }

        logDebug("[Rewarded] Destroy ad instance");

        try {

            // The listener is detached before destroy so that no callback from the old ad arrives
            // afterwards. m_isStateKnown is then reset, because a pending load result will never
            // come.
            rewardedAd.setAdListener(null);
            rewardedAd.destroy();
            rewardedAd = null;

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

        // Each refusal only logs. Only the last branch changes state, marking a load as in flight
        // before calling loadAd.
        if (!m_isConfigured) {

            logDebug ("[Rewarded] Can't load ad. Reason: Adapter is not configured yet.");

        } else if (m_isReady) {

            logDebug ("[Rewarded] Can't load ad. Reason: Ad is already loaded.");

        } else if (!m_isStateKnown) {

            logDebug ("[Rewarded] Can't load ad. Reason: Ad was aready requested to load and not finish yet.");

        } else if (m_isShowing) {

            logDebug ("Ad is showing. Ignore ad load call.");

        } else {

            // Set before loadAd so that an overlapping fetchAd is refused until the listener
            // reports the result. An example is a retry that coincides with a network reconnect.
            m_isStateKnown = false;

            onRewardedAdLoading();
            rewardedAd.loadAd();
        }
    }

    private void invalidateAdInstance() {

        if (m_isShowing) {

            return;
        }

        logDebug ("[Rewarded] Invalidate ad instance");

        destroyAdInstance();
        createAdInstance();
    }

    /**
     * Uses the SDK configuration when both keys are present, otherwise the publisher id and
     * rewarded ad unit code from app metadata. It returns true only when a valid pair differs from
     * the stored one, and stores that pair.
     */
    private boolean refreshIdentifiers() {

        logDebug("[Rewarded] Refresh identifiers");

        // Starts as false, so missing or unparsable values return false and keep the stored
        // identifiers. Example: stored 7 and "u1" with configuration "7" and "u2" stores "u2" and
        // returns true, while configuration "x" fails to parse and returns false.
        boolean identifiersWasChanged = false;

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

        } else {

            try {
                // Both metadata reads share one try block, so a failure in either read leaves at
                // least one new value unset, and nothing is stored.
                newPublisherId = Integer.parseInt(Enhance.getStringMetadata("co.dorlerio.enhanceads.publisher_id"));
                newAdUnitCode = getStringMetadata("co.dorlerio.enhanceads.rewarded.ad_unit_code");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (newPublisherId != -1 && newAdUnitCode != null) {

            if (publisherId != newPublisherId || adUnitCode == null || !adUnitCode.equals(newAdUnitCode)) {

                publisherId = newPublisherId;
                adUnitCode = newAdUnitCode;
                identifiersWasChanged = true;
            }
        }

        return identifiersWasChanged;
    }


    //region RewardedAdSdk implementation

    @Override
    public String getSdkName () {

        return "EnhanceAds";
    }

    @Override
    public String getSdkId () {

        return "enhanceads";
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

        refreshIdentifiers();

        // Besides valid identifiers, init needs the rewarded enable flag from metadata and a
        // configured CommonEnhanceAds. Otherwise it returns with m_isConfigured false.
        if (publisherId <= -1 || adUnitCode == null || !getBooleanMetadata("co.dorlerio.enhanceads.rewarded.enabled") ||
            CommonEnhanceAds.getInstance() == null || !CommonEnhanceAds.getInstance().isConfigured()) {

            logDebug("not configured");
            return;
        }

        try {

            logDebug("configured");

            //
            // Test mode uses fixed test identifiers
            if (getBooleanMetadata("co.dorlerio.enhanceads.test_mode")) {

                // The override comes after the checks above, so the configured identifiers must
                // still be valid for init to get this far.
                publisherId = 1100042527;
                adUnitCode = "07c83475";
            }

            // Built before createAdInstance because the ad listener's load callbacks use it. Each
            // retry calls fetchAd, so every retry passes through its guards.
            reloadAdScheduler = new CommonEnhanceAds.ReloadAdScheduler.Builder()
                                                  .setMaxReloads(Integer.MAX_VALUE)
                                                  .setStartReloadDelay(0)
                                                  .setReloadDelay(2000)
                                                  .setMaxReloads(5)
                                                  .setNextDelayMultiplier(2)
                                                  .setListener(new CommonEnhanceAds.ReloadAdScheduler.ReloadAdSchedulerListener() {
                                                      @Override
                                                      public void onMaxReloadAttemptsReached() {

                                                          logDebug ("[Interstitial] ReloadAdScheduler -> maxReloadAttemptsReached");
                                                      }

                                                      @Override
                                                      public void onReloadAd() {

                                                          logDebug ("[Interstitial] ReloadAdScheduler -> reloadAd");
                                                          fetchAd();
                                                      }
                                                  })
                                                  .build();

            createAdInstance();

            // Must come before fetchAd, which does nothing for an unconfigured adapter.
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

            // Requires the local ready flag and the ad's isLoaded to agree, and any throwable
            // means the ad is unavailable.
            return m_isConfigured &&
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
        // Consent answers come from the CommonEnhanceAds singleton.
        return CommonEnhanceAds.getInstance().getDataConsentStatus();
    }

    @Override
    public DataConsent.Type getRecommendedDataConsentType () {

        return CommonEnhanceAds.getInstance().getRecommendedDataConsentType();
    }

    @Override
    public DataConsent.Type getDataConsentGivenType () {

        return CommonEnhanceAds.getInstance().getDataConsentGivenType();
    }

    @Override
    protected void onInvalidate (final Sdk.InvalidateReason reason) {

        logDebug("[Rewarded] onInvalidate");

        //
        // By default invalidating of ad controller is disabled
        //
        boolean needToRefreshAdController = false;

        // Only an identifier change rebuilds the ad instance, and none in test mode, whose
        // identifiers are fixed.
        if (reason == Sdk.InvalidateReason.CHANGED_IDENTIFIERS && !getBooleanMetadata("co.dorlerio.enhanceads.test_mode")) {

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

            // The rebuilt instance starts unloaded, hence the immediate fetch.
            invalidateAdInstance();
            fetchAd();
        }
    }

    @Override
    protected void onDataConsentStatusChange (DataConsent.Status oldStatus, DataConsent.Status newStatus) {

    }

    @Override
    public void showRewardedAd (RewardCallback callback, final Placement placement) {

        // Registered first, so the failure reported below reaches this caller's callback.
        initCallbacks(callback, placement);

        if (!m_isConfigured || !m_isReady) {

            logDebug("not configured");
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

            // Cleared before posting to the UI thread, so a repeated show call before the task
            // runs is refused rather than showing the ad twice.
            m_isReady = false;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Set on the UI thread right before showAd. It is cleared in onAdClosed or
                        // on a failed show.
                        m_isShowing = true;

                        onRewardedAdShowing(placement);
                        // Every placement is marked unavailable, since this show uses up the ad.
                        onRewardedAdUnavailable(Placement.ANY);

                        rewardedAd.showAd();
                    } catch (Exception e) {

                        e.printStackTrace();
                        // A throwing showAd produces no close callback. The flag is therefore
                        // reset here, and a reload is scheduled to replace the used ad.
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

            // Covers a throw while getting the activity or posting the task. The ad is already
            // marked as not ready, so a reload is scheduled.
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

        // Short-circuit order keeps reloadAdScheduler untouched until m_isConfigured is true,
        // which means it was built. Otherwise a load in flight, a loaded or showing ad, or active
        // retries make this call do nothing.
        if (!m_isConfigured || !m_isStateKnown || m_isReady || m_isShowing || reloadAdScheduler.isActive()) {
            return;
        }

        //
        // If ad should be loaded and connection was restored then try immediate load of ad.
        //
        logDebug("[Rewarded] networkIsConnected: load interstitial ad");

        // Restarts the retry sequence, so the immediate fetch counts as a fresh attempt.
        reloadAdScheduler.reset();
        fetchAd();
    }

    //endregion
}

/*
 * Wraps a third-party interstitial ad object in the InterstitialAdSdk lifecycle. initializeSdkImpl
 * resolves the publisher and ad-unit identifiers, builds a reload scheduler and the ad instance,
 * and starts the first load. Every load goes through fetchAd, whose guards allow one outstanding
 * request at a time and none while an ad is loaded or on screen; the listener callbacks settle the
 * flags and report state to the host. Showing an ad uses it up, and onAdClosed starts the next
 * fetch. Identifier changes that arrive through onInvalidate rebuild the instance; if an ad is on
 * screen, the rebuild waits until it closes.
 */
package com.sysafen.thirdparty.interstitial;

import co.dorlerio.ads.InterstitialAd;
import co.dorlerio.ads.InterstitialAdListener;
import co.dorlerio.core.DataConsent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.sdks.implementation.InterstitialAdSdk;
import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.thirdparty.common.CommonEnhanceAds;

/**
 * Interstitial adapter. m_isReady means a loaded ad is waiting, m_isStateKnown is false while a
 * load request is outstanding, and m_isShowing runs from showInterstitialAd until onAdClosed or a
 * failed show.
 */
public class InterstitialEnhanceAds extends InterstitialAdSdk {
    private String adUnitCode;
    private InterstitialAd interstitialAd;
    private boolean m_isConfigured;
    private boolean m_isReady;
    private boolean m_isShowing;
    /**
     * Set by onInvalidate when identifiers change while an ad is on screen; onAdClosed clears it
     * and rebuilds the instance before fetching again.
     */
    private boolean postponedInvalidation;
    /**
     * Stays null until initializeSdkImpl reaches the configured branch; it is built before
     * createAdInstance because the listener calls into it.
     */
    private CommonEnhanceAds.ReloadAdScheduler reloadAdScheduler;
    /**
     * -1 means no valid identifier has been resolved yet; initializeSdkImpl needs a value above
     * -1.
     */
    private int publisherId = -1;
    /**
     * Starts true so the first fetchAd is not taken for a request already in flight.
     */
    private boolean m_isStateKnown = true;

    /**
     * Needs adUnitCode, publisherId and reloadAdScheduler set beforehand, since the listener's
     * load callbacks use the scheduler.
     */
    private void createAdInstance() {
        logDebug("[Interstitial] Create ad instance");

        interstitialAd = new InterstitialAd(Enhance.getForegroundActivity(), adUnitCode);

        interstitialAd.setPublisherId(publisherId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdClicked() {
                logDebug("onAdClicked");
                onInterstitialClicked();
            }

            @Override
            public void onAdClosed() {
                logDebug("onAdClosed");

                // Must be cleared before invalidateAdInstance and fetchAd below, because both do
                // nothing while m_isShowing is true.
                m_isShowing = false;

                onInterstitialCompleted();

                // Applies an identifier change that was deferred while the ad showed, so the next
                // fetch runs on the new instance.
                if (postponedInvalidation) {
                    postponedInvalidation = false;
                    invalidateAdInstance();
                }

                // showInterstitialAd already cleared m_isReady, so this fetch passes the guards
                // and preloads the next ad.
                fetchAd();
            }

            @Override
            public void onAdError(int errorCode) {
                // Only logs; no flag changes and no retry is scheduled from here.
                logDebug("onAdError [errorCode: " + errorCode + "]");
            }

            @Override
            public void onAdFailedToLoad() {
                logDebug("onAdFailedToLoad");

                m_isReady = false;
                // Marks the outstanding request as finished, so the retry the scheduler triggers
                // is not refused by fetchAd's in-flight guard.
                m_isStateKnown = true;
                onInterstitialUnavailable();

                reloadAdScheduler.scheduleNextAttempt();
            }

            @Override
            public void onAdLoaded() {
                logDebug("onAdLoaded");

                m_isReady = true;
                m_isStateKnown = true;
                onInterstitialReady();

                reloadAdScheduler.reset();
            }

            @Override
            public void onAdOpened() {
                logDebug("onAdOpened");
            }
        });
    }

    private void destroyAdInstance() {
        // An ad on screen is left alone; onInvalidate relies on this and defers through
        // postponedInvalidation instead.
        if (!m_isShowing) {
            logDebug("[Interstitial] Destroy ad instance");

            try {
                // The listener is detached before destroy so that late callbacks cannot change the
                // flags that the replacement instance will use.
                interstitialAd.setAdListener(null);
                interstitialAd.destroy();
                interstitialAd = null;

                // Sends the unavailable notice only if the host was last told the ad was ready.
                if (m_isReady)
                    onInterstitialUnavailable();

                m_isReady = false;
                // Reset so that a request left pending on the destroyed instance does not block
                // the first fetch on the new one.
                m_isStateKnown = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void fetchAd() {
        logDebug("[Interstitial] Fetch ad");

        // The guards run in order. For example, a second call while a load is pending finds
        // m_isStateKnown false and returns without calling loadAd.
        if (!m_isConfigured) {
            logDebug("[Interstitial] Can't load ad. Reason: Adapter is not configured yet.");
            return;
        }

        if (m_isReady) {
            logDebug("[Interstitial] Can't load ad. Reason: Ad is already loaded.");
            return;
        }

        if (!m_isStateKnown) {
            logDebug("[Interstitial] Can't load ad. Reason: Ad was aready requested to load and not finish yet.");
            return;
        }
        if (m_isShowing) {
            logDebug("Ad is showing. Ignore ad load call.");
            return;
        }
        // Set before loadAd so that any call during the request sees it as pending; onAdLoaded and
        // onAdFailedToLoad set it back.
        m_isStateKnown = false;

        onInterstitialLoading();

        interstitialAd.loadAd();
    }

    private void invalidateAdInstance() {
        if (!m_isShowing) {
            logDebug("[Interstitial] Invalidate ad instance");
            destroyAdInstance();
            createAdInstance();
        }
    }

    /**
     * Uses the SDK configuration when both its values are present and falls back to app metadata
     * otherwise. It returns true only when a valid pair differs from the stored one. For example,
     * with 5/"a" stored and a config of "5"/"b", it stores "b" and returns true. A non-numeric
     * publisherId leaves currentPublisherId at -1, so nothing is stored and the result is false.
     */
    private boolean refreshIdentifiers() {
        boolean identifiersWereChanged = false;

        logDebug("[Interstitial] Refresh identifiers");

        String tempPublisherId = getSdkConfiguration("publisherId");
        String tempAdUnitCode = getSdkConfiguration("interstitialAdUnitCode");

        int currentPublisherId = -1;
        String currentAdUnitCode = null;

        if (tempPublisherId != null && tempAdUnitCode != null) {
            try {
                currentPublisherId = Integer.parseInt(tempPublisherId);
                // Assigned only after the parse succeeds, so a bad publisherId leaves both values
                // unset.
                currentAdUnitCode = tempAdUnitCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                currentPublisherId = Integer.parseInt(Enhance.getStringMetadata("co.dorlerio.enhanceads.publisher_id"));
                currentAdUnitCode = InterstitialAdSdk.getStringMetadata("co.dorlerio.enhanceads.interstitial.ad_unit_code");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (currentPublisherId != -1 && currentAdUnitCode != null) {
            // Check if currect identifiers can be used to create new ad instance
            if (publisherId != currentPublisherId || adUnitCode == null || !adUnitCode.equals(currentAdUnitCode)) {

                publisherId = currentPublisherId;
                adUnitCode = currentAdUnitCode;

                identifiersWereChanged = true;
            }
        }

        return identifiersWereChanged;
    }

    @Override
    public boolean autoConfirmDataConsentOptIn() {
        return true;
    }

    @Override
    public void forceHide() {

    }

    @Override
    public DataConsent.Type getDataConsentGivenType() {
        return CommonEnhanceAds.getInstance().getDataConsentGivenType();
    }

    @Override
    public DataConsent.Status getDataConsentStatus() {
        return CommonEnhanceAds.getInstance().getDataConsentStatus();
    }

    @Override
    public DataConsent.Type getRecommendedDataConsentType() {
        return CommonEnhanceAds.getInstance().getRecommendedDataConsentType();
    }

    @Override
    public String getSdkId() {
        return "enhanceads";
    }

    @Override
    public String getSdkName() {
        return "EnhanceAds";
    }

    @Override
    public String getSdkVersion() {
        return "0.0.3";
    }

    @Override
    protected void initializeSdkImpl() {
        refreshIdentifiers();

        // All of these must hold; otherwise m_isConfigured stays false, and every show reports a
        // failure without a scheduler retry.
        if (publisherId > -1 && adUnitCode != null && InterstitialAdSdk.getBooleanMetadata("co.dorlerio.enhanceads.interstitial.enabled") && CommonEnhanceAds.getInstance() != null && CommonEnhanceAds.getInstance().isConfigured()) {
            try {
                logDebug("configured");

                // Test mode replaces whatever was resolved with fixed identifiers before the
                // instance is built.
                if (InterstitialAdSdk.getBooleanMetadata("co.dorlerio.enhanceads.test_mode")) {
                    publisherId = 1100042527;
                    adUnitCode = "07c83473-07c83474";
                }

                reloadAdScheduler = new CommonEnhanceAds.ReloadAdScheduler.Builder()
                        .setMaxReloads(Integer.MAX_VALUE)
                        .setStartReloadDelay(0)
                        .setReloadDelay(2000)
                        .setMaxReloads(5)
                        .setNextDelayMultiplier(2)
                        .setListener(new CommonEnhanceAds.ReloadAdScheduler.ReloadAdSchedulerListener() {
                            @Override
                            public void onMaxReloadAttemptsReached() {
                                logDebug("[Interstitial] ReloadAdScheduler -> maxReloadAttemptsReached");
                            }

                            @Override
                            public void onReloadAd() {
                                logDebug("[Interstitial] ReloadAdScheduler -> reloadAd");
                                fetchAd();
                            }
                        })
                        .build();

                createAdInstance();

                // Set before fetchAd, which returns early while the adapter is unconfigured.
                m_isConfigured = true;

                fetchAd();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        } else {
            logDebug("interstitials not configured");
        }
    }

    @Override
    public void networkIsConnected() {
        // Starts a load only when the adapter is idle: configured, no request pending, no ad held
        // or on screen, and the scheduler not active.
        if (m_isConfigured && m_isStateKnown && !m_isReady && !m_isShowing && !reloadAdScheduler.isActive()) {
            logDebug("[Interstitial] networkIsConnected: load interstitial ad");
            reloadAdScheduler.reset();
            fetchAd();
        }
    }

    @Override
    protected void onDataConsentStatusChange(DataConsent.Status oldStatus, DataConsent.Status newStatus) {

    }

    @Override
    protected void onInvalidate(Sdk.InvalidateReason invalidateReason) {
        logDebug("[Interstitial] onInvalidate");

        boolean reloadAdRequired = false;

        // Other invalidation reasons never recreate the instance, nor does any in test mode, whose
        // identifiers are fixed.
        if (invalidateReason == Sdk.InvalidateReason.CHANGED_IDENTIFIERS && !InterstitialAdSdk.getBooleanMetadata("co.dorlerio.enhanceads.test_mode")) {
            // Returns true only when a valid, different identifier pair was stored.
            reloadAdRequired = refreshIdentifiers();
        }

        if (reloadAdRequired) {
            // A rebuild now would be refused by destroyAdInstance, so the flag hands it to
            // onAdClosed.
            if (m_isShowing) {
                logDebug("[Interstitial] Postpone ad instance invalidation");
                postponedInvalidation = true;
            } else {
                invalidateAdInstance();
                fetchAd();
            }
        } else {
            logDebug("[Interstitial] Invalidation not required");
        }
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
    public boolean showInterstitialAd() {
        return showInterstitialAd(null);
    }

    @Override
    public boolean showInterstitialAd(String placementName) {
        if (m_isConfigured && m_isReady) {
            try {
                logDebug("show");

                // The flags change before showAd is called, so the ad counts as used even if
                // display throws; the host sees it become unavailable at once.
                m_isShowing = true;
                onInterstitialShowing();
                m_isReady = false;
                onInterstitialUnavailable();

                interstitialAd.showAd();

                return true;
            } catch (Exception e) {
                // After a failed show, m_isReady is already false, so the scheduled retry can
                // reach loadAd through fetchAd's guards.
                e.printStackTrace();
                m_isShowing = false;
                onInterstitialFailedToShow();
                reloadAdScheduler.scheduleNextAttempt();
            } catch (Error e) {
                e.printStackTrace();
                m_isShowing = false;
                onInterstitialFailedToShow();
                reloadAdScheduler.scheduleNextAttempt();
            }
        } else {
            logDebug("not configured");

            onInterstitialFailedToShow();
            // The scheduler only exists once initialization got that far
            if (reloadAdScheduler != null) {
                reloadAdScheduler.scheduleNextAttempt();
            }
        }

        return false;
    }
}

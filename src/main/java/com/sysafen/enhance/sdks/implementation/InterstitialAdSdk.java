/*
 * Base for interstitial adapters: ready and unavailable events set a flag that Enhance checks
 * before choosing an adapter to show, and every event is logged under the SDK name.
 */
package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.core.Sdk;

/**
 * Base of the interstitial adapters. The events keep whether an ad is ready, so Enhance can pick
 * an adapter to show, and are logged.
 */
public abstract class InterstitialAdSdk extends Sdk {
    /**
     * False until onInterstitialReady; only onInterstitialUnavailable clears it, so showing or
     * completing an ad leaves it set.
     */
    private boolean interstitialReady;

    public abstract boolean showInterstitialAd();

    public abstract boolean showInterstitialAd(String placementName);

    public abstract void forceHide();

    public boolean isInterstitialReady() {
        return interstitialReady;
    }

    protected void onInterstitialLoading() {
        logDebug("interstitial loading");
    }

    protected void onInterstitialReady() {
        interstitialReady = true;
        logDebug("interstitial ready");
    }

    protected void onInterstitialUnavailable() {
        interstitialReady = false;
        logDebug("interstitial unavailable");
    }

    protected void onInterstitialShowing() {
        logDebug("interstitial showing");
    }

    protected void onInterstitialFailedToShow() {
        logDebug("interstitial failed to show");
    }

    protected void onInterstitialClicked() {
        logDebug("interstitial clicked");
    }

    protected void onInterstitialCompleted() {
        logDebug("interstitial completed");
    }
}

/*
 * Base for rewarded adapters. Each show starts with initCallbacks, which stores the caller's
 * callback and clears the grant flag; a grant sets the flag and is forwarded, closing without a
 * grant becomes onRewardDeclined, and a failed show becomes onRewardUnavailable. Ready and
 * unavailable events only log, so availability comes from isAvailable(placement).
 */
package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.enhance.sdks.implementation.rewarded.Placement;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardCallback;
import com.sysafen.enhance.sdks.implementation.rewarded.RewardType;

/**
 * Base of the rewarded adapters: the events of the show in progress reach the caller's callback.
 */
public abstract class RewardedAdSdk extends Sdk {
    /**
     * Replaced on each show, so events always reach the callback of the latest show.
     */
    private RewardCallback callback;
    /**
     * Remembers whether the current show granted anything, for onRewardedAdCompleted.
     */
    private boolean granted;

    public abstract void showRewardedAd(RewardCallback callback, Placement placement);

    public abstract boolean isAvailable(Placement placement);

    /** Keeps the caller's callback for the show that starts now. */
    protected void initCallbacks(RewardCallback callback, Placement placement) {
        this.callback = callback;
        granted = false;
    }

    protected void onRewardedAdLoading() {
        logDebug("rewarded loading");
    }

    protected void onRewardedAdReady(Placement placement) {
        logDebug("rewarded ready: " + placement);
    }

    protected void onRewardedAdUnavailable(Placement placement) {
        logDebug("rewarded unavailable: " + placement);
    }

    protected void onRewardedAdShowing(Placement placement) {
        logDebug("rewarded showing: " + placement);
    }

    protected void onRewardedAdClicked(Placement placement) {
        logDebug("rewarded clicked: " + placement);
    }

    protected void onRewardedAdGranted(int rewardValue, RewardType rewardType) {
        logDebug("rewarded granted: " + rewardValue + " " + rewardType);
        granted = true;
        // Needs initCallbacks to have run for this show, since the callback is used directly.
        callback.onRewardGranted(rewardValue, rewardType);
    }

    /** The ad closed: a show that granted nothing is declined. */
    protected void onRewardedAdCompleted() {
        logDebug("rewarded completed");
        // E.g. a grant then close gives one onRewardGranted and no decline; a close without a
        // grant gives onRewardDeclined.
        if (!granted) {
            callback.onRewardDeclined();
        }
    }

    protected void onRewardedAdFailedToShow(Placement placement) {
        logDebug("rewarded failed to show: " + placement);
        callback.onRewardUnavailable();
    }
}

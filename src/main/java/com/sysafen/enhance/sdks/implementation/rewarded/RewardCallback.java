package com.sysafen.enhance.sdks.implementation.rewarded;

/**
 * The outcome of a rewarded show.
 */
public interface RewardCallback {
    void onRewardGranted(int rewardValue, RewardType rewardType);

    void onRewardDeclined();

    void onRewardUnavailable();
}

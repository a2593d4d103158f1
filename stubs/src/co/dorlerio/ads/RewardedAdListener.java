package co.dorlerio.ads;

/**
 * Stand-in for the ads SDK (co.dorlerio.ads), which can't be had here: a rewarded ad's events.
 */
public interface RewardedAdListener extends InterstitialAdListener {
    void onRewarded();
}

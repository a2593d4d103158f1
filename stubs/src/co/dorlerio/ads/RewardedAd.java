package co.dorlerio.ads;

import android.app.Activity;

/**
 * Stand-in for the ads SDK (co.dorlerio.ads), which can't be had here: a full-screen ad that
 * rewards the user who presses Close; one closed any other way grants nothing.
 */
public class RewardedAd extends InterstitialAd {
    public RewardedAd(Activity activity, String adUnitCode) {
        super(activity, adUnitCode);
    }

    @Override
    protected void onClose() {
        ((RewardedAdListener) listener).onRewarded();
    }
}

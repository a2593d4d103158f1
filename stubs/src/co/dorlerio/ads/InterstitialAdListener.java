package co.dorlerio.ads;

/**
 * Stand-in for the ads SDK (co.dorlerio.ads), which can't be had here: a full-screen ad's events.
 */
public interface InterstitialAdListener extends BannerAdListener {
    void onAdClicked();

    void onAdClosed();

    void onAdOpened();
}

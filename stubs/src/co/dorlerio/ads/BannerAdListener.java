package co.dorlerio.ads;

/**
 * Stand-in for the ads SDK (co.dorlerio.ads), which can't be had here: a banner's load events.
 */
public interface BannerAdListener {
    void onAdError(int errorCode);

    void onAdFailedToLoad();

    void onAdLoaded();
}

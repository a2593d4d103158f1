package co.dorlerio.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ads SDK (co.dorlerio.ads), which can't be had here: a banner is a plain
 * solid-colour view with the word "Ad", loaded while the device has an active network.
 */
public class BannerAd extends TextView {
    /** A banner size by its name. */
    public static class AdSize {
        public static final AdSize BANNER = new AdSize("BANNER");

        public final String name;

        private AdSize(String name) {
            this.name = name;
        }

        /** The size with this name, whatever its case; null for an unknown name. */
        public static AdSize getAdSize(String name) {
            return BANNER.name.equalsIgnoreCase(name) ? BANNER : null;
        }
    }

    private final Activity activity;
    private BannerAdListener listener;

    public BannerAd(Activity activity, String adUnitCode) {
        super(activity);
        this.activity = activity;
        setContentDescription("Ad " + adUnitCode);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0, 102, 204));
        setMinHeight(150);
    }

    /** The stand-in serves the same banner whatever the publisher. */
    public void setPublisherId(int publisherId) {
    }

    /** The stand-in serves the same banner whatever the size. */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /** Reports onAdLoaded, or onAdFailedToLoad while offline, on the main looper. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                InterstitialAd.reportLoad(listener, InterstitialAd.isOnline(activity));
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}

package co.dorlerio.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ads SDK (co.dorlerio.ads), which can't be had here. An ad loads while the
 * device has an active network; showing it opens a plain full-screen dialog naming the ad unit,
 * whose Close button closes it.
 */
public class InterstitialAd {
    private final Activity activity;
    private final String adUnitCode;
    private int publisherId;
    protected InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Activity activity, String adUnitCode) {
        this.activity = activity;
        this.adUnitCode = adUnitCode;
    }

    public void setPublisherId(int publisherId) {
        this.publisherId = publisherId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Reports onAdLoaded, or onAdFailedToLoad while offline, on the main looper. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = isOnline(activity);
                reportLoad(listener, loaded);
            }
        });
    }

    public void showAd() {
        loaded = false;
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.DKGRAY);
        TextView text = new TextView(activity);
        text.setText("Ad " + adUnitCode + " (publisher " + publisherId + ")");
        text.setTextColor(Color.WHITE);
        layout.addView(text);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClose();
                dialog.dismiss();
            }
        });
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
        dialog.show();
        listener.onAdOpened();
    }

    /** The Close button was pressed, before the ad closes. */
    protected void onClose() {
    }

    public void destroy() {
        loaded = false;
    }

    static boolean isOnline(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    static void reportLoad(BannerAdListener listener, boolean loaded) {
        if (listener == null) {
            return;
        }
        if (loaded) {
            listener.onAdLoaded();
        } else {
            listener.onAdFailedToLoad();
        }
    }
}

package com.sysafen.thirdparty.common;

import android.os.Handler;
import android.os.Looper;

import co.dorlerio.core.DataConsent;

import com.sysafen.enhance.Enhance;

/**
 * What the EnhanceAds adapters share: whether the ads SDK can be configured, the data consent it
 * holds, and the scheduler that retries a failed load.
 */
public class CommonEnhanceAds {
    private static final CommonEnhanceAds instance = new CommonEnhanceAds();

    private DataConsent.Status dataConsentStatus = DataConsent.Status.UNKNOWN;
    private DataConsent.Type dataConsentGivenType = DataConsent.Type.NONE;

    public static CommonEnhanceAds getInstance() {
        return instance;
    }

    /** True once Enhance holds the Application the ads SDK runs in. */
    public boolean isConfigured() {
        return Enhance.getApplicationInstance() != null;
    }

    public DataConsent.Status getDataConsentStatus() {
        return dataConsentStatus;
    }

    public DataConsent.Type getDataConsentGivenType() {
        return dataConsentGivenType;
    }

    public DataConsent.Type getRecommendedDataConsentType() {
        return dataConsentGivenType;
    }

    /**
     * Posts onReloadAd() on the main looper after a back-off delay: the start delay for the first
     * attempt, then the reload delay times the multiplier to the power of (attempt - 1). Past
     * maxReloads attempts it reports onMaxReloadAttemptsReached() instead.
     */
    public static class ReloadAdScheduler {
        public interface ReloadAdSchedulerListener {
            void onReloadAd();

            void onMaxReloadAttemptsReached();
        }

        public static class Builder {
            private int maxReloads;
            private long startReloadDelay;
            private long reloadDelay;
            private double nextDelayMultiplier = 1;
            private ReloadAdSchedulerListener listener;

            public Builder setMaxReloads(int maxReloads) {
                this.maxReloads = maxReloads;
                return this;
            }

            public Builder setStartReloadDelay(long startReloadDelay) {
                this.startReloadDelay = startReloadDelay;
                return this;
            }

            public Builder setReloadDelay(long reloadDelay) {
                this.reloadDelay = reloadDelay;
                return this;
            }

            public Builder setNextDelayMultiplier(double nextDelayMultiplier) {
                this.nextDelayMultiplier = nextDelayMultiplier;
                return this;
            }

            public Builder setListener(ReloadAdSchedulerListener listener) {
                this.listener = listener;
                return this;
            }

            public ReloadAdScheduler build() {
                return new ReloadAdScheduler(this);
            }
        }

        private final Builder settings;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private int attempts;
        private boolean active;

        private final Runnable reload = new Runnable() {
            @Override
            public void run() {
                active = false;
                settings.listener.onReloadAd();
            }
        };

        private ReloadAdScheduler(Builder settings) {
            this.settings = settings;
        }

        public void scheduleNextAttempt() {
            if (active) {
                return;
            }
            if (attempts >= settings.maxReloads) {
                settings.listener.onMaxReloadAttemptsReached();
                return;
            }
            attempts++;
            long delay = attempts == 1 ? settings.startReloadDelay
                    : (long) (settings.reloadDelay * Math.pow(settings.nextDelayMultiplier, attempts - 1));
            active = true;
            handler.postDelayed(reload, delay);
        }

        public boolean isActive() {
            return active;
        }

        /** Cancels a pending attempt and starts the count again. */
        public void reset() {
            handler.removeCallbacks(reload);
            active = false;
            attempts = 0;
        }
    }
}

package com.sysafen.enhance.sdks.implementation;

import com.sysafen.enhance.sdks.implementation.core.Sdk;
import com.sysafen.enhance.sdks.implementation.overlay.Position;

/**
 * Base of the banner overlay adapters. The events keep whether a banner is ready, so Enhance can
 * pick an adapter to show, and are logged.
 */
public abstract class OverlayAdSdk extends Sdk {
    private boolean overlayReady;

    public abstract boolean showOverlay(float x, float y, float width, float height);

    public abstract boolean showOverlay(float x, float y, float width, float height, String placementName);

    public abstract boolean showOverlay(Position position);

    public abstract boolean showOverlay(Position position, String placementName);

    public abstract void hideOverlay();

    public abstract void refreshOverlay();

    public boolean isOverlayReady() {
        return overlayReady;
    }

    protected void onOverlayAdLoading() {
        logDebug("overlay loading");
    }

    protected void onOverlayAdReady() {
        overlayReady = true;
        logDebug("overlay ready");
    }

    protected void onOverlayAdUnavailable() {
        overlayReady = false;
        logDebug("overlay unavailable");
    }
}

/*
 * Base for every adapter Enhance drives. initialize() runs the adapter's setup once, either at
 * startup or, when requiresWaterfallSdkConfigToInit() is true, after setSdkConfiguration() has
 * delivered the adapter's section of the fetched configuration. Lifecycle, network and
 * invalidation hooks default to doing nothing, consent getters report UNKNOWN and NONE, and
 * meta-data reads go through Enhance.
 */
package com.sysafen.enhance.sdks.implementation.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import co.dorlerio.core.DataConsent;

import com.sysafen.enhance.Enhance;

import org.json.JSONObject;

/**
 * Base of every SDK adapter that Enhance drives: identity, one-time initialization, this SDK's
 * section of the configuration, the manifest's meta-data, availability and logging.
 */
public abstract class Sdk {
    public enum InvalidateReason {
        CHANGED_IDENTIFIERS
    }

    /**
     * Set before initializeSdkImpl runs, so later initialize() calls do nothing even if that setup
     * throws.
     */
    private boolean initialized;
    private boolean available;
    /**
     * Empty until a configuration arrives, so getSdkConfiguration returns null for every key
     * before then.
     */
    private JSONObject configuration = new JSONObject();

    public abstract String getSdkId();

    public abstract String getSdkName();

    public abstract String getSdkVersion();

    /** True when the SDK waits for the fetched configuration before it is initialized. */
    public boolean requiresWaterfallSdkConfigToInit() {
        // With false, Enhance initializes the adapter at startup without waiting for its
        // configuration.
        return false;
    }

    /** Runs initializeSdkImpl() the first time only. */
    public void initialize() {
        if (!initialized) {
            initialized = true;
            initializeSdkImpl();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    protected void initializeSdkImpl() {
    }

    public void invalidate(InvalidateReason reason) {
        // Enhance calls this when a changed configuration reaches an adapter that is already
        // initialized.
        onInvalidate(reason);
    }

    protected void onInvalidate(InvalidateReason reason) {
    }

    /** Takes this SDK's section of the fetched configuration. */
    public void setSdkConfiguration(JSONObject configuration) {
        this.configuration = configuration;
    }

    /** A value of this SDK's configuration section, null when absent. */
    protected String getSdkConfiguration(String key) {
        // isNull is true both for a missing key and a JSON null; other values are coerced to text,
        // e.g. 5 becomes "5".
        return configuration.isNull(key) ? null : configuration.optString(key);
    }

    public static String getStringMetadata(String key) {
        return Enhance.getStringMetadata(key);
    }

    public static boolean getBooleanMetadata(String key) {
        // Only the text "true", in any case, gives true; absent meta-data gives null and so false.
        return Boolean.parseBoolean(Enhance.getStringMetadata(key));
    }

    protected void reportAvailability(boolean available) {
        // Set by the adapter itself; it is separate from the ready flags that the ad base classes
        // keep.
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }

    public void networkIsConnected() {
    }

    public void activityOnCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void activityOnDestroy(Activity activity) {
    }

    public void activityOnResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Consent defaults: no consent needed, no auto opt-in, status UNKNOWN and type NONE, for
     * adapters to override.
     */
    public boolean requiresDataConsent() {
        return false;
    }

    public boolean autoConfirmDataConsentOptIn() {
        return false;
    }

    public DataConsent.Status getDataConsentStatus() {
        return DataConsent.Status.UNKNOWN;
    }

    public DataConsent.Type getDataConsentGivenType() {
        return DataConsent.Type.NONE;
    }

    public DataConsent.Type getRecommendedDataConsentType() {
        return DataConsent.Type.NONE;
    }

    protected void onDataConsentStatusChange(DataConsent.Status oldStatus, DataConsent.Status newStatus) {
    }

    protected void logDebug(String message) {
        // The SDK's name is the log tag, so each adapter's messages can be filtered apart.
        Log.d(getSdkName(), message);
    }

    protected void logError(String message, Throwable throwable) {
        Log.e(getSdkName(), message, throwable);
    }
}

package co.dorlerio.core;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-house default-ads switch: keeps the "defaultAds" section of the last configuration and
 * tells every observer when a new one arrives.
 */
public class DefaultAdSdkController {
    public interface DefaultAdSdkControllerListener {
        void onConfigChanged(JSONObject data);
    }

    private static final DefaultAdSdkController instance = new DefaultAdSdkController();

    private final List<DefaultAdSdkControllerListener> observers = new ArrayList<DefaultAdSdkControllerListener>();
    private JSONObject config = new JSONObject();

    public static DefaultAdSdkController getInstance() {
        return instance;
    }

    public void addObserver(DefaultAdSdkControllerListener listener) {
        observers.add(listener);
    }

    /** Takes the "defaultAds" section of a fetched configuration; null when it has none. */
    public void setConfig(JSONObject config) {
        this.config = config == null ? new JSONObject() : config;
        for (DefaultAdSdkControllerListener observer : observers) {
            observer.onConfigChanged(this.config);
        }
    }

    public boolean isEnabled() {
        return config.optBoolean("enabled");
    }
}

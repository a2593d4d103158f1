package co.dorlerio.core;

/**
 * Data consent as the ad SDKs report it.
 */
public class DataConsent {
    public enum Status {
        UNKNOWN
    }

    public enum Type {
        NONE
    }
}

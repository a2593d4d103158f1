package com.sysafen.enhance.injection.tools;

/**
 * Markers that bracket an injected block for the build-time injection tool; they do nothing at
 * run time.
 */
public final class InjectionUtils {
    private InjectionUtils() {
    }

    public static void START_INJECTION() {
    }

    public static void END_INJECTION() {
    }
}

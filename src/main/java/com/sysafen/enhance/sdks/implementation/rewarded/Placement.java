package com.sysafen.enhance.sdks.implementation.rewarded;

/**
 * Where in the app a rewarded ad is offered.
 */
public enum Placement {
    ANY,
    NEUTRAL
}

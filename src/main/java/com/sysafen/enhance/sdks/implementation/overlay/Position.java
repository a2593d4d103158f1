package com.sysafen.enhance.sdks.implementation.overlay;

/**
 * Where a banner overlay is placed in the activity's window.
 */
public enum Position {
    TOP,
    BOTTOM
}

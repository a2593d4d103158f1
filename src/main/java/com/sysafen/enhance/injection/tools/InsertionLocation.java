package com.sysafen.enhance.injection.tools;

/**
 * Where the injection tool places a block in its method.
 */
public enum InsertionLocation {
    START_OF_METHOD,
    END_OF_METHOD,
    BEFORE_SUPER,
    AFTER_SUPER
}

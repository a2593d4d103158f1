package com.sysafen.enhance.sdks.implementation.rewarded;

/**
 * The kind of reward a rewarded ad grants.
 */
public enum RewardType {
    ITEM
}

package com.sysafen.thirdparty.common;

/**
 * What the DefaultAds adapters share; the same as EnhanceAds', in an instance of its own.
 */
public class CommonDefaultAds extends CommonEnhanceAds {
    private static final CommonDefaultAds instance = new CommonDefaultAds();

    public static CommonDefaultAds getInstance() {
        return instance;
    }
}

// Stand-in for the ads library's AdType (the library is not served): the two ad kinds the app uses.
package com.common.android.ads;

public enum AdType {
    AdTypeBannerAds(1),
    AdTypeInterstitialAds(2);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

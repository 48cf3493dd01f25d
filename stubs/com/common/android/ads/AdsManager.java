// Stand-in for the ads library's AdsManager (the library is not served). There is no ad network:
// an interstitial answers the registered listener with onAdsFailed, a banner is only recorded.
package com.common.android.ads;

import com.common.android.ads.listener.AdsListener;

public class AdsManager {
    private static AdsManager instance;
    private AdsListener mListener;
    private boolean isBannerShown;

    public static synchronized AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    public void setAdsListener(AdsListener listener) {
        mListener = listener;
    }

    public void showAd(int adType) {
        if (adType == AdType.AdTypeBannerAds.getValue()) {
            isBannerShown = true;
        } else if (mListener != null) {
            mListener.onAdsFailed(AdType.AdTypeInterstitialAds, AdsErrorCode.NO_FILL);
        }
    }

    public void removeAd(int adType) {
        if (adType == AdType.AdTypeBannerAds.getValue()) {
            isBannerShown = false;
        }
    }

    public boolean isBannerShown() {
        return isBannerShown;
    }
}

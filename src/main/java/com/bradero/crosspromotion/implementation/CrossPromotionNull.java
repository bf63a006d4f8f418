/*
 * Placeholder held by CrossPromotion before initialize and after destroy. Every operation is a
 * no-op, getters return null, present reports NotPresented, and isNull returns true so destroy
 * skips it.
 */
package com.bradero.crosspromotion.implementation;

import android.app.Activity;

import com.bradero.crosspromotion.CrossPromotion;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView.InterstitialResult;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;

import java.util.Map;

public class CrossPromotionNull extends CrossPromotion {
    
    /**
     * The listener is ignored and is never called back.
     */
    @Override
    public void requestInterstitialAd(final InterstitialAdViewListener delegate) {}
    
    @Override
    public void cancelInterstitialRequest() {}
    
    @Override
    public InterstitialResult present(final Activity activity, final Map<String, Object> extraOptions) {
        // Returns a normal result instead of throwing, so presenting before initialize just
        // reports that nothing was shown.
        return InterstitialResult.NotPresented;
    }
    
    @Override
    protected InterstitialAdView getInterstitialAdView() {
        return null;
    }
    
    @Override
    public String baseURL() {
        return null;
    }
    
    @Override
    public void setBaseURL(final String url) {}
    
    @Override
    protected String getAppId() {
        return null;
    }
    
    @Override
    protected void setAppId(final String appId) {}

    @Override
    protected boolean isNull() {
        return true;
    }
}

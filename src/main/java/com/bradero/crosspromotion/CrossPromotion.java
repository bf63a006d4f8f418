/*
 * Keeps one process-wide cross-promotion object behind static access. It starts as a do-nothing
 * placeholder, initialize swaps in the real implementation, and destroy puts the placeholder back.
 * Callers reach ad requests and presentation through instance(), while subclasses supply the
 * behaviour and report through isNull whether they are the placeholder.
 */
package com.bradero.crosspromotion;

import android.app.Activity;
import android.content.Context;

import com.bradero.crosspromotion.implementation.CrossPromotionImpl;
import com.bradero.crosspromotion.implementation.CrossPromotionNull;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView.InterstitialResult;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdViewListener;
import com.bradero.crosspromotion.implementation.utils.Debug;
import com.bradero.crosspromotion.implementation.utils.Log;

import java.util.Map;

public abstract class CrossPromotion {
    
    /**
     * Starts as the placeholder, so instance() hands back a no-op object rather than null before
     * initialize runs.
     */
    private static CrossPromotion instance = new CrossPromotionNull();
    
    public static void initialize(Context context, String appId) {
        if(context == null) {
            throw new NullPointerException("context is null");
        }
        if(appId == null) {
            throw new NullPointerException("appId is null");
        }
        // The debug assertion expects no earlier initialize without a destroy, but the assignment
        // below replaces whatever instance is held either way.
        Debug.assertion(instance.isNull());
        instance = new CrossPromotionImpl(context, appId);
        Log.i("Initialized with app id: %s", appId);
    }
    
    public static void destroy() {
        Debug.assertNotNull(instance,"instance");
        if(instance == null || instance.isNull()) {
            return;
        }
        // The placeholder is restored only after destroyInstance returns; if it throws, the
        // exception is logged and the old instance stays installed.
        try {
            instance.destroyInstance();
            instance = new CrossPromotionNull();
            Log.i("Destroyed");
        } catch(Exception e) {
            Log.logException(e,"Error while destroying instance");
        }
    }
    
    public abstract void requestInterstitialAd(InterstitialAdViewListener delegate);
    
    public abstract void cancelInterstitialRequest();
    
    /**
     * Passes null extra options to the abstract overload.
     */
    public InterstitialResult present(Activity activity) {
        return present(activity, null);
    }
    
    public abstract InterstitialResult present(Activity activity, Map<String, Object> extraOptions);
    
    public static CrossPromotion instance(){
        return instance;
    };
    
    protected abstract String baseURL();
    
    protected abstract void setBaseURL(String url);
    
    protected abstract String getAppId();
    
    protected abstract void setAppId(String appId);
    
    protected abstract InterstitialAdView getInterstitialAdView();
    
    /**
     * Does nothing by default; destroy calls it before swapping the placeholder back in.
     */
    protected void destroyInstance() {}

    /**
     * True marks the placeholder; initialize and destroy use it to tell whether a real instance is
     * held.
     */
    protected abstract boolean isNull();
}

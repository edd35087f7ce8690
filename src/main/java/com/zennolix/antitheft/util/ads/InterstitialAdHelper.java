/*
 * Keeps a single interstitial ad object. loadInterstitial creates and requests it, myPreLoader
 * makes it request again after each close, and showInterstitial shows it only once a load has
 * finished.
 */
package com.zennolix.antitheft.util.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * One interstitial ad: loadInterstitial must run before the other two methods.
 */
public final class InterstitialAdHelper {

    private InterstitialAd interstitialAd;

    public void loadInterstitial(Context context, String adUnitId) {
        // Each call replaces the ad object and drops any listener myPreLoader set, so myPreLoader
        // must be called again after loading anew.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads the next ad as soon as the shown one is closed.
     */
    public void myPreLoader() {
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    public void showInterstitial() {
        // An ad that is still loading, or failed to load, is skipped silently rather than queued.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}

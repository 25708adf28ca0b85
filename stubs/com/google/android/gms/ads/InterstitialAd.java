/*
 * Stand-in for Google Mobile Ads' InterstitialAd: loadAd only records the request; no ad is fetched. Once loaded,
 * show() writes the ad unit to android.util.Log (tag "Ads") instead of showing a full-screen ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private String adUnitId;
    private AdRequest request;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    /**
     * True as soon as loadAd ran; the real one waits for the ad.
     */
    public boolean isLoaded() {
        return request != null;
    }

    public void show() {
        Log.d("Ads", "interstitial " + adUnitId);
    }
}

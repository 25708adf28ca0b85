/*
 * Stand-in for Google Mobile Ads' InterstitialAd: loadAd only records the request; no ad is fetched.
 */
package com.google.android.gms.ads;

import android.content.Context;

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
}

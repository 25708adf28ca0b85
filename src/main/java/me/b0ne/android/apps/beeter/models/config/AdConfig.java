/*
 * Builds the ad settings on each load. It reads Gson JSON from the package storage, then
 * overwrites the subscription flag with what the billing service reports.
 */
package me.b0ne.android.apps.beeter.models.config;

import android.content.Context;

import com.google.gson.Gson;

import me.b0ne.android.apps.beeter.models.AppPrefs;

import standin.billing.BillingService;

/**
 * Ad and plan flags, loaded again on every call. The ad values come from the configuration saved
 * as JSON under "ad_config" in the package storage; when none is saved, the defaults below are the
 * free plan's: ads on. isBeeterS is never read from storage: it is true only while the billing
 * service reports an active subscription.
 */
public final class AdConfig {

    public boolean isAdView = true;
    /**
     * transient keeps Gson from reading or writing this flag, so stored JSON cannot set it.
     */
    public transient boolean isBeeterS = false;
    public int adViewPercent = 100;
    public int adLevel = 2;
    public int adLevel2ViewPercent = 100;

    public static AdConfig load(final Context context) {
        String json = AppPrefs.getPackageStorage(context).getString("ad_config");
        AdConfig config = (json == null) ? new AdConfig() : new Gson().fromJson(json, AdConfig.class);
        // The expiry is in milliseconds and is compared with the current time; an expiry of 0, or
        // any past time, gives false.
        config.isBeeterS = BillingService.querySubscriptionExpiry() > System.currentTimeMillis();
        return config;
    }
}

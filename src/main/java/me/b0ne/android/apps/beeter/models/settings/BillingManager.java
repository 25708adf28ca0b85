/*
 * Keeps the subscription expiry in milliseconds, fetched from BillingService at creation and again
 * on each billingHelper.refresh. hasActiveSubscription and getExpiryText answer from that stored
 * value only.
 */
package me.b0ne.android.apps.beeter.models.settings;

import android.support.v7.app.AppCompatActivity;

import java.util.Date;

import me.b0ne.android.apps.beeter.models.AppUtils;

import standin.billing.BillingService;

/**
 * S plan subscription state as the billing service reports it. create asks the service once;
 * billingHelper.refresh asks it again and then runs the listener, when one was given.
 */
public final class BillingManager {

    public final BillingHelper billingHelper = new BillingHelper();
    private final Runnable listener;
    /**
     * Only create and refresh change this value. Because hasActiveSubscription compares it with
     * the current time on each call, the answer turns false once the expiry passes, even without a
     * refresh.
     */
    private long expiryTime;

    private BillingManager(Runnable listener) {
        this.listener = listener;
    }

    public static BillingManager create(final AppCompatActivity activity, final Runnable listener) {
        BillingManager manager = new BillingManager(listener);
        manager.expiryTime = BillingService.querySubscriptionExpiry();
        return manager;
    }

    public boolean hasActiveSubscription() {
        return expiryTime > System.currentTimeMillis();
    }

    public String getExpiryText() {
        return AppUtils.formatAbsoluteTime(new Date(expiryTime));
    }

    /**
     * This is an inner, non-static class, so refresh writes the enclosing manager's expiryTime
     * before it runs the listener.
     */
    public final class BillingHelper {
        public void refresh() {
            expiryTime = BillingService.querySubscriptionExpiry();
            if (listener != null) listener.run();
        }
    }
}

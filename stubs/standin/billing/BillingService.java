package standin.billing;

/**
 * Stand-in for the app store's billing service (in-app subscriptions), which cannot be reached
 * here. It answers that the user holds no subscription. Nothing in the app, no key, setting or
 * date changes that; only a test's own call to setSubscriptionForTest makes it report one.
 */
public final class BillingService {

    private static long subscriptionExpiryTime = 0L;

    private BillingService() {
    }

    /**
     * Expiry time (milliseconds since the epoch) of the active subscription, or 0 when there is
     * none.
     */
    public static long querySubscriptionExpiry() {
        return subscriptionExpiryTime;
    }

    /**
     * For tests only: makes the service report a subscription that expires at expiryTime; 0 takes
     * it away again.
     */
    public static void setSubscriptionForTest(long expiryTime) {
        subscriptionExpiryTime = expiryTime;
    }
}

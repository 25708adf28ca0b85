/*
 * Twitter API client bound to one session that builds RelationshipService through the SDK's
 * service factory, so its requests are made as that session's user.
 */
package me.b0ne.android.apps.beeter.models;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

import me.b0ne.android.apps.beeter.models.twitter.services.RelationshipService;

public final class RelationshipApiClient extends TwitterApiClient {
    public RelationshipApiClient(TwitterSession session) {
        super(session);
    }

    public RelationshipService getRelationshipService() {
        return getService(RelationshipService.class);
    }
}

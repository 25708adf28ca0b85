/*
 * Retrofit interface for two friendship endpoints, both parsed into RelationshipResponse.
 * showFriendship reads the relationship between a source and a target user id. updateFriendship
 * posts the device-notification and retweet flags for one user id.
 */
package me.b0ne.android.apps.beeter.models.twitter.services;

import me.b0ne.android.apps.beeter.models.twitter.RelationshipResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RelationshipService {

    @GET("/1.1/friendships/show.json?tweet_mode=extended&include_cards=true&cards_platform=TwitterKit-13")
    Call<RelationshipResponse> showFriendship(@Query("source_id") long sourceId,
                                              @Query("target_id") long targetId);

    @POST("/1.1/friendships/update.json")
    Call<RelationshipResponse> updateFriendship(
            @Query("user_id") long userId,
            @Query("device") boolean device,
            @Query("retweets") boolean retweets);

}

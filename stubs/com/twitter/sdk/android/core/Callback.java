/*
 * Stand-in for Twitter Kit 2.x's Callback: a Retrofit callback that turns a successful response into success(Result)
 * and an error response or a failed request into failure(TwitterException); the sign-in calls it too.
 */
package com.twitter.sdk.android.core;

import retrofit2.Call;
import retrofit2.Response;

public abstract class Callback<T> implements retrofit2.Callback<T> {

    @Override
    public final void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            success(new Result<T>(response.body()));
        } else {
            // Twitter Kit passes a TwitterApiException with the API error; here a plain
            // TwitterException.
            failure(new TwitterException("HTTP request failed, Status: " + response.code()));
        }
    }

    @Override
    public final void onFailure(Call<T> call, Throwable t) {
        failure(new TwitterException("Request Failure", t));
    }

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}

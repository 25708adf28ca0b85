/*
 * Stand-in for Twitter Kit 2.x's TwitterApiClient: Retrofit services on the Twitter API host, each request signed
 * with an OAuth 1.0a header (HMAC-SHA1, made by twitter4j) for the session's token and the kit's consumer key.
 * The host is the root of twitter4j's REST base URL (the twitter4j.restBaseURL setting; https://api.twitter.com/
 * when unset).
 */
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.Twitter;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import twitter4j.HttpRequest;
import twitter4j.RequestMethod;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterApiClient {
    private final Retrofit retrofit;

    public TwitterApiClient(final TwitterSession session) {
        final TwitterAuthConfig authConfig = Twitter.getInstance().getAuthConfig();
        final Configuration configuration = new ConfigurationBuilder().build();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                OAuthAuthorization oauth = new OAuthAuthorization(configuration);
                oauth.setOAuthConsumer(authConfig.getConsumerKey(), authConfig.getConsumerSecret());
                oauth.setOAuthAccessToken(new AccessToken(session.getAuthToken().token, session.getAuthToken().secret));
                String header = oauth.getAuthorizationHeader(new HttpRequest(RequestMethod.valueOf(request.method()),
                        request.url().toString(), null, oauth, null));
                return chain.proceed(request.newBuilder().header("Authorization", header).build());
            }
        }).build();
        retrofit = new Retrofit.Builder()
                .baseUrl(HttpUrl.parse(configuration.getRestBaseURL()).resolve("/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    protected <T> T getService(Class<T> cls) {
        return retrofit.create(cls);
    }
}

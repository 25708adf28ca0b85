/*
 * OkHttp interceptor that copies each outgoing request with one fixed Authorization header and
 * passes the copy down the chain.
 */
package me.b0ne.android.apps.beeter.models.settings;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the Authorization header (from MediaCache.getAuthorization) on every request of the client.
 */
public final class AuthorizationInterceptor implements Interceptor {
    private final String authorization;

    public AuthorizationInterceptor(String authorization) {
        this.authorization = authorization;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // header() replaces any Authorization value the request already had instead of adding a
        // second one.
        Request request = chain.request().newBuilder()
                .header("Authorization", authorization)
                .build();
        return chain.proceed(request);
    }
}

/*
 * Handles a refreshed Firebase instance-id token. When no token is available it hands off to
 * PushRegistration.handleMissingToken; otherwise it registers the new token through
 * PushRegistration.registerToken.
 */
package me.b0ne.android.apps.beeter.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import me.b0ne.android.apps.beeter.models.HttpHelper;
import me.b0ne.android.apps.beeter.models.api.PushRegistration;

import okhttp3.Response;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public final void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if (refreshedToken == null) {
            PushRegistration.handleMissingToken(getApplicationContext());
        } else {
            PushRegistration.registerToken(getApplicationContext(), refreshedToken,
                    new HttpHelper.ResponseCallback() {
                        @Override
                        public final void onFailure(
                                Response response, Throwable error
                        ) {
                        }

                        @Override
                        public final void onSuccess(String token) {
                        }
                    });
        }
    }
}

/*
 * Lets the signed-in user edit their profile. It first loads the stored current user, then
 * refreshes that user from the network, and only then adds the edit form fragment. The fetch is an
 * Rx subscription whose observer replaces the user field, saves it as JSON under
 * "current_user_data" and inserts the fragment on completion. onDestroy unsubscribes it. The save
 * menu item reads the form fields from the fragment and starts the fragment's profile update task
 * with the user's id. The fragment reference survives recreation through the saved state, and
 * every dialog callback is empty.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.EditProfileFragment;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

import rx.Observer;
import rx.Subscription;

import twitter4j.TwitterException;

/**
 * Hosts {@link EditProfileFragment} for editing the current user's profile.
 */
public class EditProfileActivity extends BaseActivity implements MenuDialogFragment.MenuDialogListener,
        CDialogFragment.CDialogListener {

    /**
     * Starts as the stored current user and is replaced in onNext by the user returned from the
     * server. Its id selects which user to fetch.
     */
    BTTwitterUser user;
    EditProfileFragment profileFragment;

    /**
     * Holds the pending fetch so onDestroy can cancel it. It stays null when offline or after
     * recreation, and is passed to unsubscribe in every case.
     */
    private Subscription subscription;

    public static void launch(Context context) {
        Intent intent = new Intent(context, EditProfileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        user = BTTwitterUser.loadCurrentUser(EditProfileActivity.this);
        if (savedInstanceState == null) {
            final Context appContext = getApplicationContext();
            // With no network nothing is fetched and no fragment is added. Only a toast is shown,
            // and the progress view is not hidden.
            if (!Utils.isNetworkConnected(appContext)) {
                Utils.showShortToast(appContext, getString(R.string.network_disconnect));
            } else {
                Observer<BTTwitterUser> subscriber =
                        new Observer<BTTwitterUser>() {
                            @Override
                            public final void onNext(BTTwitterUser user) {
                                // Assigns the outer field. The parameter shadows it, so the
                                // qualified name is required.
                                EditProfileActivity.this.user = user;
                            }

                            @Override
                            public final void onCompleted() {
                                findViewById(R.id.progress).setVisibility(View.GONE);
                                // Here user is the activity field, already updated by onNext, so
                                // the refreshed profile is the one that gets stored.
                                AppPrefs.getPackageStorage(appContext).saveString(
                                        "current_user_data",
                                        user.toJsonString());

                                profileFragment = EditProfileFragment.newInstance();
                                // commitAllowingStateLoss is used because this callback can arrive
                                // after the activity has saved its state, and a plain commit would
                                // then throw IllegalStateException.
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.base_frame, profileFragment,
                                                "edit_profile_fragment")
                                        .commitAllowingStateLoss();
                            }
                            @Override
                            public final void onError(Throwable e) {
                                // On failure the progress view is hidden and the error is shown as
                                // a toast, but no fragment is added.
                                findViewById(R.id.progress).setVisibility(View.GONE);
                                Context appContext = getApplicationContext();
                                if (e != null) {
                                    Utils.showLongToast(appContext,
                                            TwitterHelper.getErrorMessage(
                                                    appContext, (TwitterException) e));
                                }
                            }
                        };
                subscription = BTTwApi.showUser(user.getUserId(), null, subscriber);
            }
        } else {
            // After recreation the fragment manager has already restored the form, so only the
            // progress view needs hiding.
            findViewById(R.id.progress).setVisibility(View.GONE);
        }

        // Don't show keyboard when initializing activity
        Utils.closeKeyBoard(EditProfileActivity.this, getWindow().getDecorView());
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before teardown keeps the observer from touching the views and fragment
        // manager of a destroyed activity.
        BTTwApi.unsubscribe(subscription);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (profileFragment != null) {
            getSupportFragmentManager().putFragment(outState,
                    "edit_profile_fragment", profileFragment);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        profileFragment = (EditProfileFragment) getSupportFragmentManager()
                .getFragment(savedInstanceState, "edit_profile_fragment");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit_profile:
                if (profileFragment != null) {
                    EditProfileFragment fragment = profileFragment;
                    String name = fragment.usernameInput.getText().toString();
                    String url = fragment.webInput.getText().toString();
                    String location = fragment.locationInput.getText().toString();
                    String description = fragment.descriptionInput.getText().toString();
                    // Only an empty display name is rejected, with an error on the name field. The
                    // web, location and description fields may be empty.
                    if (name.length() == 0) {
                        fragment.usernameInput.requestFocus();
                        fragment.nameInputLayout.setErrorEnabled(true);
                        fragment.nameInputLayout.setError(
                                fragment.context.getString(R.string.error_input_name));
                        break;
                    }
                    fragment.nameInputLayout.setErrorEnabled(false);
                    // The keyboard is closed and the loading dialog shown before the update task
                    // starts.
                    Utils.closeKeyBoard(fragment.context, fragment.getView());
                    fragment.loadingDialog.show(fragment.getFragmentManager(), null);
                    // The task is kept in the fragment's updateTask field and created as an inner
                    // instance of the fragment. The form values go to the constructor in the order
                    // name, location, description, url, and the user id is its single Long
                    // argument.
                    fragment.updateTask = fragment.new ProfileUpdateTask(name, location, description, url);
                    fragment.updateTask.execute(new Long[]{fragment.user.getUserId()});
                }
                break;
            case android.R.id.home:
                finish();
                // Up navigation finishes and reports the item as handled without calling the
                // superclass.
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onMenuItemClick(String tag, int itemId, String data) {}

    @Override
    public void onPositiveBtnClick(String tag) {}

    @Override
    public void onNeutralBtnClick(String tag) {}

    @Override
    public void onNegativeBtnClick(String tag) {}

    @Override
    public void onItemsClick(String tag, int position) {}

    @Override
    public void onDialogCancel(String tag) {}

    @Override
    public void onDialogDismiss(String tag) {}
}

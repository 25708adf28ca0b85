/*
 * Shows the current user's activity notifications in the content frame, or an empty-state screen
 * when there are none. onCreate picks the screen from a stored count, cancels the user's posted
 * notifications, deletes pending activity records and may load ads. The delete-all menu item opens
 * a confirmation dialog; its positive callback deletes every row and swaps in the empty state. The
 * notification menu dialog's item callback removes one row through the list fragment's adapter.
 * Destroying the activity calls markAllRead for the user and sends a broadcast.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.adapters.NotificationAdapter;
import me.b0ne.android.apps.beeter.fragments.EmptyStateFragment;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.fragments.NotificationsFragment;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTNotification;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.NotificationHelper;
import me.b0ne.android.apps.beeter.models.StatusMenuItem;
import me.b0ne.android.orcommon.CDialogFragment;

/**
 * display list of activity notifications
 *
 */

public class NotificationListActivity
		extends BaseActivity
		implements MenuDialogFragment.MenuDialogListener, CDialogFragment.CDialogListener {

	private BTTwitterUser twitterUser;
	/**
	 * Set when onCreate builds the list, or finds the restored one after recreation; stays null on
	 * the empty screen, so onItemsClick ignores menu results then.
	 */
	private NotificationsFragment notificationFragment;


	/**
	 * startup activity
	 *
	 * @param context Context
	 */
	public static void start(Context context) {

		context.startActivity(new Intent(context, NotificationListActivity.class));

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_bar_content_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getString(R.string.pref_notification_title));
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Loaded before the branch because the count, the cancels below, the settings action and
		// onDestroy all use this user's id.
		twitterUser = BTTwitterUser.loadCurrentUser(this);
		// Only a fresh start builds a fragment; after recreation the fragment manager brings back
		// whichever fragment was attached.
		if (savedInstanceState == null) {

			int pageItemCount = BTNotification.countNotifications(this,
																  twitterUser.getUserId());
			// The empty state is added without a tag, so after recreation the lookup below finds
			// nothing and notificationFragment stays null.
			if (pageItemCount == 0) {

				getSupportFragmentManager().beginTransaction().replace(
						R.id.content_frame,
						EmptyStateFragment.newInstance(),
						null).commitAllowingStateLoss();

			} else {

				notificationFragment = NotificationsFragment.newInstance();
				getSupportFragmentManager().beginTransaction().replace(
						R.id.content_frame,
						notificationFragment,
						"noti_list_fragment").commitAllowingStateLoss();
			}
		} else {

			// Returns null when the empty state was the attached screen.
			notificationFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag("noti_list_fragment");
		}
		long userId = twitterUser.getUserId();
		// Cancels each of these ids for this user, then deletes the activity records, every time
		// onCreate runs, recreation included.
		NotificationHelper.cancelNotification(this, 1, userId);
		NotificationHelper.cancelNotification(this, 3, userId);
		NotificationHelper.cancelNotification(this, 5, userId);
		NotificationHelper.cancelNotification(this, 6, userId);
		NotificationHelper.cancelNotification(this, 4, userId);
		NotificationHelper.cancelNotification(this, 2, userId);
		NotificationHelper.cancelNotification(this, 100, userId);
		BTNotification.deleteActivityNotifications(userId);
		View adLayout = findViewById(R.id.ad_layout);
		if (adLayout != null) {

			// The ad container is optional in the layout; ads load only when it exists and
			// AppUtils allows them.
			if (AppUtils.isShowAds(this)) {

				adLayout.setVisibility(View.VISIBLE);
				AppUtils.loadAds(adLayout);
			}
		}

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}


	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_notification, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Shown under "noti_delete_all_confirm_dialog", the same string onPositiveBtnClick
			// checks before deleting anything.
			case R.id.action_delete_all:
				CDialogFragment cDialogFragment = CDialogFragment.newInstance();
				cDialogFragment.setMessage(getString(R.string.delete_all_noti_confirm_msg));
				cDialogFragment.setNegativeBtnText(getString(android.R.string.no));
				cDialogFragment.setPositiveBtnText(getString(android.R.string.yes));
				cDialogFragment.show(getSupportFragmentManager(), "noti_delete_all_confirm_dialog");
				break;
			case R.id.action_setting:
				AppPreferenceActivity.startWithUser(this,
													8,
													twitterUser.getUserId());
				break;
			case android.R.id.home:
				// Up just finishes and returns true, skipping the superclass handler that the
				// other items fall through to.
				finish();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Runs on every destroy, recreation included, after the superclass cleanup.
		BTNotification.markAllRead(twitterUser.getUserId());
		// Any receiver registered for this action is told to reset; the intent carries no extras.
		sendBroadcast(new Intent("home_reset_noti_icon_broadcast"));

	}


	@SuppressWarnings("NullableProblems")
	@Override
	public void onPositiveBtnClick(String dialogIdentifier) {

		// A null identifier, or any identifier other than the delete-all one, is ignored.
		if (dialogIdentifier != null && dialogIdentifier.equals("noti_delete_all_confirm_dialog")) {

			BTNotification.deleteAll(twitterUser.getUserId());
			// The empty state replaces the list right after the rows are deleted, so no stale rows
			// stay on screen.
			getSupportFragmentManager().beginTransaction().replace(
					R.id.content_frame,
					EmptyStateFragment.newInstance(),
					null).commitAllowingStateLoss();
		}

	}


	@Override
	public void onNeutralBtnClick(String dialogIdentifier) {
		// Do nothing

	}


	@Override
	public void onNegativeBtnClick(String dialogIdentifier) {
		// Do nothing

	}


	@SuppressWarnings("EmptyMethod")
	@Override
	public void onDialogCancel(String dialogIdentifier) {
		// Do nothing

	}


	@SuppressWarnings("EmptyMethod")
	@Override
	public void onDialogDismiss(String dialogIdentifier) {
		// Do nothing

	}


	@Override
	public final void onMenuItemClick(String dialogIdentifier, int itemIndex, String text) {
		// Do nothing

	}


	@Override
	public void onItemsClick(String dialogIdentifier, int itemIndex) {

		// Both checks are needed: the field is null on the empty screen, and other dialogs may
		// report through this callback. Only menu action 13 does anything.
		if (notificationFragment != null
			&& dialogIdentifier != null
			&& dialogIdentifier.equals("noti_menu_dialog")) {

			NotificationsFragment fragment = notificationFragment;
			if (fragment.adapter != null && dialogIdentifier.equals("noti_menu_dialog")) {

				NotificationAdapter adapter = fragment.adapter;
				// clickedPosition is read three times below and must not change between these
				// calls.
				switch (StatusMenuItem.getItem(adapter.context, itemIndex).actionId) {
					case 13:
						// remove the selected notification from the list and the database
						adapter.notifyItemRemoved(adapter.clickedPosition);
						// The row is fetched and deleted before remove shifts later entries into
						// clickedPosition.
						adapter.notifications.get(adapter.clickedPosition).delete();
						adapter.notifications.remove(adapter.clickedPosition);
						break;
					default:
						break;
				}
			}
		}

	}

}

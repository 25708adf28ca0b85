/*
 * Fetches the places that have Twitter trends on a background task and shows them in a
 * TrendsFragment, with Up finishing the screen. onCreate starts the fetch only when no fragment
 * with the "place_trend_fragment" tag is attached. The fragment reference is saved into the
 * instance state bundle and read back from it. The task keeps the last TwitterException from the
 * background call, so onPostExecute can choose between an error toast, a network toast or
 * attaching the fragment.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.TrendsFragment;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.Utils;

import twitter4j.Location;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * select available place/trend location from twitter
 *
 */

public class PlaceTrendSelectActivity
		extends BaseActivity {

	private TrendsFragment trendsFragment;


	/**
	 * general startup activity
	 *
	 * @param context Context
	 */
	public static void start(Context context) {

		Intent intent = new Intent(context, PlaceTrendSelectActivity.class);
		// NEW_TASK lets callers start this screen from a non-activity context, such as the
		// application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toolbar_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.pref_place_trend);
		// Fetch unless a fragment was restored; it comes back through onRestoreInstanceState.
		if (getSupportFragmentManager().findFragmentByTag("place_trend_fragment") == null) {

			AvailableTrendsTask task = new AvailableTrendsTask();
			task.execute(1L);
		}

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Until a fetch succeeds the field is null and nothing is saved, so a recreation before
		// then fetches again.
		if (trendsFragment != null) {

			getSupportFragmentManager().putFragment(outState,
													"place_trend_fragment",
													trendsFragment);
		}

	}


	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		// Null when nothing was saved under this key.
		trendsFragment = (TrendsFragment)
				getSupportFragmentManager().getFragment(savedInstanceState, "place_trend_fragment");

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * get list of available twitter trends location and display it
	 *
	 */
	class AvailableTrendsTask
			extends AsyncTask<Object, Object, Object> {

		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask runs only
		 * after doInBackground has returned.
		 */
		private TwitterException lastException;


		@Override
		protected Object doInBackground(Object... params) {

			return fetchAvailableTrends();

		}


		@Override
		protected void onPostExecute(Object result) {

			@SuppressWarnings("unchecked")
			ResponseList<Location> locations = (ResponseList<Location>) result;
			Context context = getApplicationContext();
			// A null list means the call failed or returned nothing. With no exception and the
			// network connected, no message is shown.
			if (locations == null) {

				if (lastException != null) {

					Utils.showLongToast(context,
										TwitterHelper.getErrorMessage(context, lastException));

				} else if (!Utils.isNetworkConnected(context)) {

					Utils.showShortToast(context, getString(R.string.network_disconnect));
				}

			} else {

				// The progress view is hidden only when a list arrives.
				findViewById(R.id.progress).setVisibility(View.GONE);
				trendsFragment = TrendsFragment.newInstance(locations);
				// Skips attaching the fragment if the activity is already finishing, or was
				// destroyed by a recreation, when the result arrives. The result may arrive after
				// the state was saved.
				if (!isFinishing() && !getSupportFragmentManager().isDestroyed()) {

					getSupportFragmentManager().beginTransaction().replace(
							R.id.content_frame,
							trendsFragment,
							"place_trend_fragment").commitAllowingStateLoss();
				}
			}

		}


		@SuppressWarnings("unchecked")
		private ResponseList<Location> fetchAvailableTrends() {

			Twitter twitter = TwitterHelper.createTwitter();
			ResponseList<Location> locations = null;
			try {

				// Blocking network call, which is why it runs from doInBackground.
				locations = twitter.getAvailableTrends();

			} catch (TwitterException e) {
				lastException = e;
				Log.e("beeter", AvailableTrendsTask.class.getSimpleName()
										+ ":" + e.getMessage());
			}
			return locations;

		}

	}

}

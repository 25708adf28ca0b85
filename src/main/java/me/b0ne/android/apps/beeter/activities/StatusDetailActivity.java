/*
 * Shows one tweet together with its conversation. The tweet is fetched first, and a
 * TimelineFragment is built around it. The code then walks up the reply chain, adding each parent
 * above the tweet, while replies fetched by ConversationReplyTask are appended below. Every status
 * shown is saved with a per-screen random tlType, which the fragment shows. finish() deletes all
 * statuses with that tlType, and the value survives recreation through the saved state. Menu
 * actions need the loaded status, and the confirm dialogs pass their positive answers to the
 * fragment's adapter.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.fragments.TimelineFragment;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTNotification;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.ConversationReplyTask;
import me.b0ne.android.apps.beeter.models.NotificationHelper;
import me.b0ne.android.apps.beeter.models.ShowStatusTask;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import twitter4j.Status;
import twitter4j.TwitterException;

public class StatusDetailActivity extends BaseActivity implements MenuDialogFragment.MenuDialogListener, CDialogFragment.CDialogListener
{
	/**
	 * The tweet this screen was opened for, set in the first onNext whose id matches statusId. It
	 * stays null until that fetch returns, so the menu actions other than Up wait for it.
	 */
	private BTStatus status;
	private BTTwitterUser currentUser;
	private Subscription statusSubscription;
	private Subscription conversationSubscription;
	/**
	 * Id of the tweet asked for. It tells the requested tweet apart from the ancestors fetched
	 * later by the recursive loadStatus calls.
	 */
	private long statusId;
	/**
	 * The most recently fetched ancestor, waiting to be inserted at the top of the list in
	 * onCompleted.
	 */
	private BTStatus fetchedStatus;

	/**
	 * nextInt(900) yields 0 to 899, so this value falls between 101 and 1000. It tags every status
	 * saved by this screen.
	 */
	int tlType = 0;
	TimelineFragment detailFragment;

	public static void start(Context context, long statusId)
	{
		Intent intent = new Intent(context, StatusDetailActivity.class);
		intent.putExtra("status_id", statusId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toolbar_layout);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		ViewCompat.setElevation(toolbar, AppUtils.getDensityScale(this));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.tweet_detail);

		currentUser = BTTwitterUser.loadCurrentUser(this);

		// 0 when the extra is missing, and no load is started in that case.
		long statusId = getIntent().getLongExtra("status_id", 0);
		if (savedInstanceState == null)
		{
			// timeline type unique to this screen, used to delete its cached statuses on finish
			tlType = new Random().nextInt(900) + 1 + 100;
			if (statusId > 0)
			{
				this.statusId = statusId;
				loadStatus(statusId);
			}
		}
		else
		{
			// On recreation the restored fragment already holds the statuses, so the spinner is
			// hidden without reloading. Without one (recreated before the status arrived), the
			// status is loaded again.
			if (getSupportFragmentManager().findFragmentByTag("status_detail_fragment") != null)
			{
				findViewById(R.id.progress).setVisibility(View.GONE);
			}
			else if (statusId > 0)
			{
				this.statusId = statusId;
				loadStatus(statusId);
			}
			// Also read in onRestoreInstanceState, so both paths keep the tlType of the first
			// launch and finish() still deletes the right rows.
			tlType = savedInstanceState.getInt("unique_tl_type");
		}

		// Opening the detail clears three kinds of notification and the stored activity
		// notifications for the signed-in account.
		final long currentUserId = currentUser.getUserId();
		NotificationHelper.cancelNotification(this, 3, currentUserId);
		NotificationHelper.cancelNotification(this, 5, currentUserId);
		NotificationHelper.cancelNotification(this, 6, currentUserId);
		BTNotification.deleteActivityNotifications(currentUserId);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (detailFragment != null)
		{
			getSupportFragmentManager().putFragment(outState, "status_detail_fragment", detailFragment);
		}

		if (status != null)
		{
			// Saved as JSON, so the menu actions keep working after recreation without fetching
			// the tweet again.
			outState.putString("status_data", status.toJson());
		}

		outState.putInt("unique_tl_type", tlType);
	}

	@Override
	protected void onRestoreInstanceState(final @NonNull Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		detailFragment = (TimelineFragment)getSupportFragmentManager().getFragment(savedInstanceState, "status_detail_fragment");

		String statusData = savedInstanceState.getString("status_data");
		if (statusData != null)
		{
			status = BTStatus.fromJson(statusData);
		}
		tlType = savedInstanceState.getInt("unique_tl_type");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_status_detail, menu);
		if (AppUtils.isViewAd(this))
		{
			menu.findItem(R.id.action_ad).setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Until the tweet has loaded, every item except Up goes to super. This keeps the cases
		// below from reading a null status.
		if (item.getItemId() != android.R.id.home && status == null)
		{
			return super.onOptionsItemSelected(item);
		}

		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;

			case R.id.action_share:
				// A retweet is shared as the tweet it wraps, not as the wrapper.
				if (status.isRetweet)
				{
					AppUtils.shareStatus(this, status.getRetweetedStatus());
				}
				else
				{
					AppUtils.shareStatus(this, status);
				}
				break;
			case R.id.action_copy:
				// The formatted text carries HTML-style markup. Line breaks are turned into
				// newlines and underline tags are removed before copying.
				String text = TwitterHelper.formatStatusText(this, status);
				text = text.replace("<br />", "\n");
				text = text.replace("<br>", "\n");
				text = text.replace("<u>", "");
				text = text.replace("</u>", "");
				AppUtils.copyToClipboard(this, text);
				break;
			case R.id.action_quote:
				if (status.getRetweetedStatus() != null)
				{
					TweetInputActivity.startQuote(this, status.getRetweetedStatus().toJson());
				}
				else
				{
					TweetInputActivity.startQuote(this, status.toJson());
				}
				break;
			case R.id.action_open_browser:
				String url = "https://twitter.com/" + status.getUser().screenName + "/status/" + status.statusId;
				Utils.gotoWeb(getApplicationContext(), url);
				break;
			case R.id.action_ad:
				AppUtils.sendEvent(this, "AdIcon", "Selected", "StatusDetailActivity");
				sendBroadcast(new Intent("home_show_interstitial_ad_broadcast"));
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onMenuItemClick(String tag, int itemResId, String selectedOptionTag)
	{

	}

	@Override
	public void onItemsClick(String tag, int which)
	{

	}

	@Override
	public void onPositiveBtnClick(String tag)
	{
		if (tag != null)
		{
			if (tag.equals("tag_retweet_confirm_dialog"))
			{
				if (detailFragment != null)
				{
					// Sets the adapter's fromDetail flag before repeating the action the dialog
					// asked about.
					detailFragment.timelineAdapter.fromDetail = true;
					detailFragment.timelineAdapter.retweetStatus();
				}
			}
			else if (tag.equals("tag_delete_status_confirm_dialog"))
			{
				if (detailFragment != null)
				{
					detailFragment.timelineAdapter.fromDetail = true;
					detailFragment.timelineAdapter.deleteStatus();
				}
			}
		}
	}

	@Override
	public void onNeutralBtnClick(String tag)
	{
	}

	@Override
	public void onNegativeBtnClick(String tag)
	{

	}

	@Override
	public void onDialogCancel(String tag)
	{

	}

	@Override
	public void onDialogDismiss(String tag)
	{

	}

	/**
	 * Fetches one status by id and is called again for each parent in the reply chain. Nothing
	 * happens without a network connection. The first call builds the fragment and starts the
	 * replies request, and each later call inserts the parent at position 0, so ancestors stack
	 * above the tweet in order.
	 */
	private void loadStatus(final long id)
	{
		if (Utils.isNetworkConnected(this))
		{
			final Observer<BTStatus> subscriber = new Observer<BTStatus>()
			{
				@Override
				public final void onNext(BTStatus s)
				{
					// Only the requested tweet becomes status. Any other id is taken as an
					// ancestor, and it is kept only once the fragment exists.
					if (s.statusId == statusId)
					{
						status = s;
					}
					else if (detailFragment != null && s != null)
					{
						fetchedStatus = s;
					}
				}

				@Override
				public final void onCompleted()
				{
					long inReplyToStatusId = 0;

					// This branch runs once: for the requested tweet, before any fragment exists.
					// It finds the parent id from the retweeted tweet if this is a retweet.
					if (statusId == status.statusId && detailFragment == null)
					{
						if (status.isRetweet)
						{
							inReplyToStatusId = status.getRetweetedStatus().inReplyToStatusId;
						}
						else
						{
							inReplyToStatusId = status.inReplyToStatusId;
						}

						findViewById(R.id.progress).setVisibility(View.GONE);

						boolean showAds = AppUtils.isViewAdLevel2(getApplicationContext());
						detailFragment = TimelineFragment.newInstance(tlType, showAds);

						// The detail view type is set and the tweet is saved under this screen's
						// tlType before the fragment is committed.
						status.viewType = 3;
						status.tlType = tlType;
						status.saveStatus();

						// Committed allowing state loss because this callback can arrive after the
						// activity has saved its state.
						getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, detailFragment, "status_detail_fragment").commitAllowingStateLoss();

						// Replies are requested for the tweet the retweet wraps, not for the
						// wrapper.
						BTStatus targetForConversation = status;
						if (status.isRetweet)
						{
							targetForConversation = status.getRetweetedStatus();
						}

						conversationSubscription = Observable.create(new ConversationReplyTask(targetForConversation))
														.subscribeOn(Schedulers.io())
														.onBackpressureBuffer()
														.observeOn(AndroidSchedulers.mainThread())
														.subscribe(new Observer<ArrayList<Status>>()
														{
															@Override
															public final void onNext(ArrayList<Status> result)
															{
																List<BTStatus> btStatuses = new ArrayList<BTStatus>();
																BTStatus btStatus;
																// Each reply is converted, tagged with tlType and
																// saved, so finish() cleans it up as well.
																for (Status status : result)
																{
																	btStatus = new BTStatus(status, 0L);
																	btStatus.tlType = tlType;
																	btStatus.saveStatus();
																	btStatuses.add(btStatus);
																}

																if (detailFragment != null)
																{
																	if (btStatuses.size() > 0)
																	{
																		TimelineFragment fragment = detailFragment;
																		// Replies are appended only when the adapter already
																		// has items. With an empty result the footer is just
																		// removed.
																		if (fragment.timelineAdapter != null && fragment.timelineAdapter.getItemCount() != 0)
																		{
																			fragment.removeFooter();
																			if (btStatuses.size() != 0)
																			{
																				fragment.timelineAdapter.addStatuses(btStatuses);
																				fragment.timelineAdapter.notifyDataSetChanged();
																			}
																		}
																	}
																	else
																	{
																		detailFragment.removeFooter();
																	}
																}
															}

															@Override
															public final void onCompleted()
															{

															}

															@Override
															public final void onError(Throwable e)
															{
																if (e != null)
																{
																	Log.e("beeter", "ERROR on requestConversationReply");
																	// Removes the loading footer and shows a toast built
																	// from the TwitterException.
																	detailFragment.removeFooter();
																	Context context = getApplicationContext();
																	Utils.showLongToast(context, TwitterHelper.getErrorMessage(context, (TwitterException)e));
																}
															}
														});
					}
					else if (fetchedStatus != null)
					{
						// The parent of this ancestor drives the next step up the chain.
						inReplyToStatusId = fetchedStatus.inReplyToStatusId;
						if (detailFragment.timelineAdapter != null && fetchedStatus != null)
						{
							detailFragment.timelineAdapter.insertStatus(fetchedStatus, 0);
						}
						fetchedStatus.tlType = tlType;
						fetchedStatus.saveStatus();
					}

					// Recursion ends when the newest tweet in the chain has no parent id.
					if (inReplyToStatusId > 0)
					{
						loadStatus(inReplyToStatusId);
					}
				}

				@Override
				public final void onError(Throwable e)
				{
					if (e != null)
					{
						Context context = getApplicationContext();
						Utils.showLongToast(context, TwitterHelper.getErrorMessage(context, (TwitterException)e));
					}
				}
			};

			statusSubscription = Observable.create(new ShowStatusTask(id))
										.subscribeOn(Schedulers.io())
										.onBackpressureBuffer()
										.observeOn(AndroidSchedulers.mainThread())
										.subscribe(subscriber);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Both requests are unsubscribed so their callbacks cannot reach this activity once it is
		// destroyed.
		BTTwApi.unsubscribe(statusSubscription);
		BTTwApi.unsubscribe(conversationSubscription);
		super.onDestroy();
	}

	@Override
	public void finish()
	{
		// Deletes every status this screen saved under its tlType: the tweet, its ancestors and
		// its replies.
		BTStatus.deleteQuery().where("tlType = ?", tlType).execute();
		super.finish();
	}
}

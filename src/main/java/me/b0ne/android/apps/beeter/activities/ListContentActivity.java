/*
 * Shows one Twitter list, parsed from JSON passed in the launching intent, in a three-page pager:
 * the list timeline, its members and its subscribers. The options menu depends on whether the list
 * owner's id equals the current user's id. The owner can edit or delete the list, and anyone else
 * can subscribe or unsubscribe. Delete, subscribe and unsubscribe run in UserListTask off the main
 * thread and, on success, update listData, refresh the menu and send broadcasts. A receiver
 * replaces listData when the list is edited elsewhere, and finish clears the tweets and users the
 * three pages cached before the screen closes.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.CommonTweetListFragment;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.fragments.UsersViewFragment;
import me.b0ne.android.apps.beeter.models.BTMainTab;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.BTTwitterUserList;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

public class ListContentActivity extends BaseActivity implements MenuDialogFragment.MenuDialogListener, CDialogFragment.CDialogListener {
	/**
	 * The list travels as a JSON string under "list_data_json_string". FLAG_ACTIVITY_NEW_TASK lets
	 * the caller pass a context that is not an activity.
	 */
	public static void start(Context context, String listDataJson)
	{
		Intent intent = new Intent(context, ListContentActivity.class);
		intent.putExtra("list_data_json_string", listDataJson);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	private Toolbar toolbar;
	private PagerSlidingTabStrip tabStrip;
	private ViewPager pager;
	private ListPagerAdapter pagerAdapter;
	/**
	 * Holds the list being shown. The edit receiver replaces it, and its isFollowing flag picks
	 * both the save-list menu title and the task action.
	 */
	private BTTwitterUserList listData;
	private BTTwitterUser user;
	/**
	 * Shown only while a delete runs. onPostExecute dismisses it for action 1 whether the call
	 * returned a list or null.
	 */
	private CDialogFragment loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lists_tab);

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// The current user is needed later, by onCreateOptionsMenu to compare owner ids and by the
		// add-tab action as the tab's owner.
		user = BTTwitterUser.loadCurrentUser(this);
		loadingDialog = CDialogFragment.newInstance();
		loadingDialog.setLoading(true);
		loadingDialog.setContentViewId(R.layout.loading_dialog);
		tabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabs);
		pager = (ViewPager)findViewById(R.id.pager);
		// listData must be set before the adapter is created, because getItem reads listData.id
		// and listData.toJson() when it builds each page.
		listData = BTTwitterUserList.parse(getIntent().getStringExtra("list_data_json_string"));
		actionBar.setTitle("@" + listData.user.screenName);
		actionBar.setSubtitle("lists/" + listData.name);
		pagerAdapter = new ListPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        tabStrip.setViewPager(pager);
        
        // Paired with unregisterReceiver in onDestroy. The receiver is a field initialised at
        // construction, so it already exists when this runs.
        registerReceiver(this.listEditReceiver, new IntentFilter("list_content_edited_list_broadcast"));
	}
	
	/**
	 * Only the subtitle is refreshed from the edited data. The title keeps the owner's screen
	 * name.
	 */
	private final BroadcastReceiver listEditReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			listData = BTTwitterUserList.parse(intent.getStringExtra("list_data_json_string"));
			getSupportActionBar().setSubtitle("lists/" + listData.name);
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_list_content, menu);
		// The owner gets edit and delete but no save item. Anyone else loses edit and delete, and
		// the save item reads as unsubscribe while isFollowing is true. invalidateOptionsMenu in
		// UserListTask reruns this after a change.
		if (listData.user.getUserId() == this.user.getUserId())
		{
			menu.findItem(R.id.action_save_list).setVisible(false);
		}
		else
		{
			menu.findItem(R.id.action_edit).setVisible(false);
			menu.findItem(R.id.action_delete).setVisible(false);
			if (this.listData.isFollowing)
			{
				menu.findItem(R.id.action_save_list).setTitle(R.string.menu_remove_subscribe_list_title);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
        {
            case android.R.id.home:
            	this.finish();
                break;
            
            case R.id.action_add_tab:
            	// Registers the list as a main tab for the current user, keyed by owner id, list
            	// id and slug, then broadcasts the tab change.
            	BTMainTab.addListTab(user.getUserId(), listData.name, listData.user.getUserId(), listData.id, listData.slug);
            	Utils.showShortToast(getApplicationContext(), getString(R.string.added_tab_msg));
            	sendBroadcast(new Intent("home_change_main_tab_broadcast"));
            	break;
        	
            case R.id.action_edit:
            	CreateListActivity.launchWithData(this, this.listData.toJson());
            	break;
            	
            case R.id.action_delete:
            {
            	Resources res = getResources();
            	CDialogFragment dialog = CDialogFragment.newInstance();
            	dialog.setTitle(this.listData.name);
                dialog.setMessage(res.getString(R.string.delete_list_confirm_msg));
                dialog.setNegativeBtnText(res.getString(android.R.string.no));
                dialog.setPositiveBtnText(res.getString(android.R.string.yes));
                dialog.show(getSupportFragmentManager(), "delete_list_confirm_dialog");
            }
            	break;
        	
            case R.id.action_save_list:
            	UserListTask task = new UserListTask();
            	// A followed list runs action 3 (unsubscribe), otherwise action 2 (subscribe).
            	// Unlike delete, no loading dialog is shown.
            	if (this.listData.isFollowing)
            	{
            		task.execute(new Integer[] { 3 });
            	}
            	else
            	{
            		task.execute(new Integer[] { 2 });
            	}
            	break;
        	
            default:
                break;
        }
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy()
	{
		this.unregisterReceiver(this.listEditReceiver);
		super.onDestroy();
	}

	@Override
	public void onPositiveBtnClick(String tag)
	{
		// The two tweet tags go to the adapter of the tweet list on the current page. The
		// list-delete tag starts action 1 behind the loading dialog.
		if (tag != null)
		{
			if (tag.equals("tag_retweet_confirm_dialog"))
			{
				this.currentFragment().adapter.retweetStatus();
			}
			else if (tag.equals("tag_delete_status_confirm_dialog"))
			{
				this.currentFragment().adapter.deleteStatus();
			}
			else if (tag.equals("delete_list_confirm_dialog"))
			{
				this.loadingDialog.show(getSupportFragmentManager(), null);
				UserListTask task = new UserListTask();
				task.execute(new Integer[] { 1 });
			}
		}
	}
	
	/**
	 * instantiateItem returns the fragment already held for that position when one exists, so this
	 * reaches the live page. The cast holds only while page 0 is current, since it is the only
	 * position whose getItem returns a CommonTweetListFragment.
	 */
	private CommonTweetListFragment currentFragment()
	{
		return (CommonTweetListFragment)pager.getAdapter().instantiateItem(this.pager, pager.getCurrentItem());
	}
	
	public final class ListPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Read from a string array resource. Its length sets the page count, so any position past
		 * 2 gets a plain empty Fragment.
		 */
		private final String[] titles;

		public ListPagerAdapter(FragmentManager fm)
		{
			super(fm);
			titles = getResources().getStringArray(R.array.list_content_tab_titles);
		}

		@Override
		public final CharSequence getPageTitle(int position)
		{
			return titles[position];
		}
		
		@Override
		public final int getCount()
		{
			return titles.length;
		}
		
		@Override
		public final int getItemPosition(Object object)
		{
			// POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged
			// and rebuild it.
			return POSITION_NONE;
		}
		
		@Override
		public final Fragment getItem(int position)
		{
			Fragment fragment;
			if (position == 0)
			{
				fragment = CommonTweetListFragment.newUserListInstance(listData.id);
			}
			else if (position == 1)
			{
				// members of the list
				fragment = UsersViewFragment.newInstance(3, listData.toJson());
			}
			else if (position == 2)
			{
				// subscribers of the list
				fragment = UsersViewFragment.newInstance(4, listData.toJson());
			}
			else
			{
				fragment = new Fragment();
			}
			return fragment;
		}
	}
	
	@Override
	public void finish()
	{
		// instantiateItem creates any page not built yet, so each cast matches what getItem
		// returns for positions 0 to 2. Cached rows are then deleted by the type id each fragment
		// used: tweets by reuseTypeId in tlType, and users by listType.
		CommonTweetListFragment tweetList = (CommonTweetListFragment)pagerAdapter.instantiateItem(this.pager, 0);
		UsersViewFragment memberList = (UsersViewFragment)pagerAdapter.instantiateItem(this.pager, 1);
		UsersViewFragment subscriberList = (UsersViewFragment)pagerAdapter.instantiateItem(this.pager, 2);
		if (tweetList != null)
		{
			int tlType = tweetList.reuseTypeId;
			BTStatus.deleteQuery().where("tlType = ?", tlType).execute();
		}
		if (memberList != null)
		{
			int listType = memberList.listType;
			BTTwitterUser.deleteAll().where("listType = ?",  listType).execute();
		}
		if (subscriberList != null)
		{
			int listType = subscriberList.listType;
			BTTwitterUser.deleteAll().where("listType = ?",  listType).execute();
		}
		super.finish();
	}
	
	@Override
	public void onNegativeBtnClick(String tag)
	{
	}
	
	@Override
	public void onNeutralBtnClick(String tag)
	{
	}

	@Override
	public void onItemsClick(String tag, int id)
	{
		// Only the tweet menu dialog is forwarded, and it goes to the fragment on the current
		// page.
		if (tag != null && tag.equals("tag_tweet_menu_dialog"))
		{
			this.currentFragment().onDialogResult(tag, id);
		}
	}
	
	@Override
	public final void onMenuItemClick(String tag, int id, String text)
	{
		// The input variant of the tweet menu result goes to the current page's fragment in the
		// same way.
		if (tag != null && tag.equals("tag_tweet_menu_dialog"))
		{
			this.currentFragment().onDialogInputResult(tag, id, text);
		}
	}

	@Override
	public void onDialogCancel(String tag)
	{
	}

	@Override
	public void onDialogDismiss(String tag)
	{
	}
	
	// Action type: 1 = delete list, 2 = subscribe, 3 = unsubscribe
	final class UserListTask extends AsyncTask<Object, Void, UserList>
	{
		/**
		 * Set when the API call throws. onPostExecute then shows this error instead of checking
		 * the network.
		 */
		private TwitterException exception;
		/**
		 * Written from params[0] on the background thread and read in onPostExecute. AsyncTask
		 * runs doInBackground before onPostExecute.
		 */
		private int actionType;
		private UserListTask()
		{
		}
		
		@Override
		protected final UserList doInBackground(Object[] params)
		{
			return performAction((Integer[]) params);
		}
		
		@Override
		protected final void onPostExecute(UserList result)
		{
			Context context = getApplicationContext();
			// A null result means either the call threw or actionType was none of 1 to 3. Without
			// an exception, a toast appears only when the network is down.
			if (result == null)
			{
				if (this.actionType == 1)
				{
					loadingDialog.dismiss();
				}
				if (this.exception != null)
				{
					Utils.showLongToast(context, TwitterHelper.getErrorMessage(context, this.exception));
				}
				else if (!Utils.isNetworkConnected(context))
				{
					Utils.showShortToast(context, getString(R.string.network_disconnect));
				}
			}
			else
			{
				BTTwitterUserList list = BTTwitterUserList.fromTwitterUserList(result);
				if (this.actionType == 1)
				{
					loadingDialog.dismiss();
					// After a delete, two broadcasts go out without list data and the screen
					// closes. Closing runs finish, which also clears the cached rows.
					Intent intent = new Intent("home_user_list_action_broadcast");
					intent.putExtra("list_action_type", "deleted");
					sendBroadcast(intent);
					
					Intent intent2 = new Intent("user_list_action_broadcast");
					intent2.putExtra("list_action_type", "deleted");
					sendBroadcast(intent2);
					
					finish();
				}
				else if (this.actionType == 2)
				{
					// Marked as followed before broadcasting, so receivers store the new state. The
					// menu item then offers to unsubscribe.
					list.isFollowing = true;
					listData.isFollowing = true;
					invalidateOptionsMenu();
					Intent intent = new Intent("home_user_list_action_broadcast");
					intent.putExtra("list_action_type", "added");
					intent.putExtra("list_data_json_string", list.toJson());
					sendBroadcast(intent);
					
					Intent intent2 = new Intent("user_list_action_broadcast");
					intent2.putExtra("list_action_type", "added");
					intent2.putExtra("list_data_json_string", list.toJson());
					sendBroadcast(intent2);
					
					Utils.showShortToast(context, getString(R.string.subscribed_user_list_msg));
				}
				else if (this.actionType == 3)
				{
					// Clearing the flag makes the next onCreateOptionsMenu show the default save
					// title again.
					listData.isFollowing = false;
					invalidateOptionsMenu();
					Intent intent = new Intent("home_user_list_action_broadcast");
					intent.putExtra("list_action_type", "unsubscribe");
					intent.putExtra("list_data_json_string", list.toJson());
					sendBroadcast(intent);
					
					Intent intent2 = new Intent("user_list_action_broadcast");
					intent2.putExtra("list_action_type", "unsubscribe");
					intent2.putExtra("list_data_json_string", list.toJson());
					sendBroadcast(intent2);
					
					Utils.showShortToast(context, getString(R.string.unsubscribed_user_list_msg));
				}
			}
		}
		
		private UserList performAction(Integer... params)
		{
			// The cast in doInBackground relies on execute receiving an Integer[], which all three
			// callers pass.
			this.actionType = params[0];
			// Each task builds its own Twitter instance through TwitterHelper.
			Twitter twitter = TwitterHelper.createTwitter();
			UserList data = null;
			try
			{
				if (this.actionType == 1)
				{
					data = twitter.destroyUserList(listData.id);
				}
				else if (this.actionType == 2)
				{
					data = twitter.createUserListSubscription(listData.id);
				}
				else if (this.actionType == 3)
				{
					data = twitter.destroyUserListSubscription(listData.id);
				}
			}
			catch (TwitterException e)
			{
				this.exception = e;
				Log.e("beeter", "TwitterListTask:" + e.getMessage());
			}
			return data;
		}
	}
}

/*
 * Each launch handles one search: the "search_word" and "search_type" extras decide whether the
 * screen shows saved and recent searches, a users list or a tweets list. On a fresh start each
 * result screen also records the word in history, unless a preference says not to. While the user
 * types, the menu's SearchView swaps the shown fragment's RecyclerView to a shared suggestion
 * adapter. Submitting or tapping a suggestion starts a new SearchActivity instead of reloading
 * this one. Dialog callbacks are routed to the fragment they concern, a broadcast receiver
 * refreshes history, and finish deletes this screen's cached rows.
 */
package me.b0ne.android.apps.beeter.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.adapters.SearchAdapter;
import me.b0ne.android.apps.beeter.fragments.CommonTweetListFragment;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.fragments.SearchTweetFragment;
import me.b0ne.android.apps.beeter.fragments.ScrollToTopTask;
import me.b0ne.android.apps.beeter.fragments.UsersViewFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTMainTab;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.DividerDecoration;
import me.b0ne.android.apps.beeter.models.SearchQuery;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.KVStorage;
import me.b0ne.android.orcommon.Utils;

import twitter4j.SavedSearch;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * execution search request and search history
 *
 */

public class SearchActivity
		extends BaseActivity
		implements MenuDialogFragment.MenuDialogListener, CDialogFragment.CDialogListener {

	private SearchView searchView;
	private UsersViewFragment usersFragment;
	private CommonTweetListFragment tweetsFragment;
	private SearchTweetFragment historyFragment;
	private BTTwitterUser twitterUser;
	private SearchAdapter suggestionAdapter;
	private DividerDecoration suggestionDecoration;
	/**
	 * The word this instance was launched with, empty on the history screen; restoreQuery writes
	 * it back into the SearchView.
	 */
	private String query = "";

	/**
	 * receive refresh search history broadcast
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Only the history screen, which was launched without a word, reloads; result screens
			// ignore the broadcast.
			if ((historyFragment != null)
				&& (getSearchWord() == null)) {
				historyFragment.refresh();
			}
		}
	};

	/**
	 * handle search query input
	 */
	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		/**
		 * show suggestions while typing
		 */
		@Override
		public final boolean onQueryTextChange(String query) {
			// Returning false leaves SearchView's own handling of the change in place.
			updateSuggestions(query);
			return false;
		}

		/**
		 * search query submitted
		 */
		@Override
		public final boolean onQueryTextSubmit(String query) {
			// Puts this screen's own word back first, so it still shows that word when the user
			// returns from the new search.
			restoreQuery();
			// Submitting always opens a new activity with type 10; this screen keeps its current
			// results.
			SearchActivity.start(getApplicationContext(), query);
			return true;
		}
	};

	/**
	 * show search suggestions for the query in the current fragment
	 */
	private void updateSuggestions(String query) {
		// suggestions are shown only while the search view is expanded
		if (!searchView.isIconified()) {
			// searchView and the listeners that call this method are set in onCreateOptionsMenu,
			// so searchView is assigned by the time this runs. The four suggestions carry the same
			// text with types 10 to 13, which are the types onCreate handles. For example, typing
			// "cat" gives four rows, each with query "cat".
			suggestionAdapter.clear();
			SearchQuery suggestion = new SearchQuery();
			suggestion.type = 10;
			suggestion.query = query;
			suggestionAdapter.addQuery(suggestion);
			suggestion = new SearchQuery();
			suggestion.type = 11;
			suggestion.query = query;
			suggestionAdapter.addQuery(suggestion);
			suggestion = new SearchQuery();
			suggestion.type = 12;
			suggestion.query = query;
			suggestionAdapter.addQuery(suggestion);
			suggestion = new SearchQuery();
			suggestion.type = 13;
			suggestion.query = query;
			suggestionAdapter.addQuery(suggestion);
			if (historyFragment != null) {
				SearchTweetFragment history = historyFragment;
				// The decoration is removed before any add, so repeated typing never stacks
				// several dividers on one list.
				history.recyclerView.removeItemDecoration(suggestionDecoration);
				// An empty query, which the focus listener sends when focus is lost, puts back the
				// fragment's own adapter; any text shows the suggestions.
				if (query.length() == 0) {
					history.recyclerView.setAdapter(history.searchAdapter);
				} else {
					history.recyclerView.addItemDecoration(suggestionDecoration);
					history.recyclerView.setAdapter(suggestionAdapter);
				}
			}
			if (tweetsFragment != null) {
				CommonTweetListFragment tweets = tweetsFragment;
				if (tweets.recyclerView != null) {
					tweets.recyclerView.removeItemDecoration(suggestionDecoration);
					if (query.length() == 0) {
						tweets.recyclerView.setAdapter(tweets.adapter);
					} else {
						tweets.recyclerView.addItemDecoration(suggestionDecoration);
						tweets.recyclerView.setAdapter(suggestionAdapter);
					}
				}
			}
			if (usersFragment != null) {
				UsersViewFragment users = usersFragment;
				if (users.recyclerView != null) {
					users.recyclerView.removeItemDecoration(suggestionDecoration);
					if (query.length() == 0) {
						users.recyclerView.setAdapter(users.adapter);
					} else {
						users.recyclerView.addItemDecoration(suggestionDecoration);
						users.recyclerView.setAdapter(suggestionAdapter);
					}
				}
			}
		}
	}

	/**
	 * general startup activity
	 *
	 * @param context Context
	 */
	public static void start(Context context, String query) {
		startWithType(context, query, 10);
	}

	/**
	 * explicit startup activity
	 *
	 * @param context Context
	 * @param query   search word
	 * @param type    search type
	 */
	public static void startWithType(Context context, String query, int type) {
		Intent intent = new Intent(context, SearchActivity.class);
		intent.putExtra("search_type", type);
		intent.putExtra("search_word", query);
		// NEW_TASK is needed because callers pass the application context, which is not an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toolbar_layout);
		// The shared layout's progress view is hidden at once; this activity never shows it.
		findViewById(R.id.progress).setVisibility(View.GONE);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.search_title);
		twitterUser = BTTwitterUser.loadCurrentUser(this);
		// Null when there is no word, which selects the history screen.
		final String initQuery = getSearchWord();
		// Fragments are built only on a fresh start. After recreation they come back through
		// onRestoreInstanceState, and only the query field is set again.
		if (savedInstanceState == null) {
			if (initQuery == null) {
				historyFragment = SearchTweetFragment.newInstance();
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_frame,
								historyFragment,
								"search_fragment")
						.commit();
			} else {
				// A missing type reads as 0 and falls to the default tweet search.
				int type = getIntent().getIntExtra("search_type", 0);
				query = initQuery;
				// Type 11 takes the users path; every other type shows tweets.
				if (type == 11) {
					getSupportActionBar().setTitle(initQuery);
					getSupportActionBar().setSubtitle(R.string.search_user_subtitle);
					if (!AppPrefs.isNotSaveSearchHistory(this)) {
						SearchQuery.saveToHistory(this, initQuery, 11);
					}
					usersFragment = UsersViewFragment.newSearchInstance(initQuery);
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.content_frame,
									usersFragment,
									"users_fragment")
							.commitAllowingStateLoss();
				} else {
					getSupportActionBar().setTitle(initQuery);
					int messageId;
					String searchWord;
					// Only the fragment's search word gets the filter; the title and the history
					// entry keep the plain word. For example, type 12 with "cat" searches "cat
					// filter:images" but saves "cat" with type 12.
					switch (type) {
						case 12:
							messageId = R.string.search_image_subtitle;
							searchWord = initQuery + " filter:images";
							break;
						case 13:
							messageId = R.string.search_video_subtitle;
							searchWord = initQuery + " filter:videos";
							break;
						default:
							messageId = R.string.search_tweet_subtitle;
							searchWord = initQuery;
							break;
					}
					getSupportActionBar().setSubtitle(messageId);
					if (!AppPrefs.isNotSaveSearchHistory(this)) {
						SearchQuery.saveToHistory(this, initQuery, type);
					}
					tweetsFragment = CommonTweetListFragment.newSearchInstance(searchWord);
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.content_frame,
									tweetsFragment,
									"tweets_fragment")
							.commitAllowingStateLoss();
				}
			}
		} else if (initQuery != null) {
			query = initQuery;
		}
		// Tapping the toolbar scrolls whichever result list exists, checking tweets first; on the
		// history screen it does nothing.
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (tweetsFragment != null) {
					tweetsFragment.scrollToTop();
				} else if ((usersFragment != null)) {
					UsersViewFragment users = usersFragment;
					if (users.recyclerView != null) {
						users.recyclerView.post(new ScrollToTopTask(users));
						users.adapter.notifyDataSetChanged();
					}
				}
			}
		});
		// Registered here and unregistered in onDestroy; SaveSearchTask sends this action after a
		// save succeeds.
		registerReceiver(refreshReceiver, new IntentFilter("search_refresh_broadcast"));
		suggestionDecoration = new DividerDecoration(this);
		// One adapter and one decoration are shared by every list they get swapped into.
		suggestionAdapter = new SearchAdapter(getSupportFragmentManager(), this);
		suggestionAdapter.clickListener = new SearchAdapter.SearchClickListener() {
			@Override
			public final void onSearchClick(SearchQuery query) {
				// Same order as submitting: reset this screen's view, then launch the chosen word
				// and type as a new screen.
				restoreQuery();
				String searchWord = query.query;
				int searchType = query.type;
				SearchActivity.startWithType(getApplicationContext(), searchWord, searchType);
			}
		};
		// Ads show only if the layout has the container and AppUtils allows this ad level.
		View adLayout = findViewById(R.id.ad_layout);
		if ((adLayout != null) && (AppUtils.isViewAdLevel2(this))) {
			adLayout.setVisibility(View.VISIBLE);
			AppUtils.loadAds(adLayout);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each non-null fragment is saved under the tag it was committed with, the key
		// onRestoreInstanceState reads; fragments never created come back as null.
		if (tweetsFragment != null) {
			getSupportFragmentManager().putFragment(outState, "tweets_fragment", tweetsFragment);
		}
		if (usersFragment != null) {
			getSupportFragmentManager().putFragment(outState, "users_fragment", usersFragment);
		}
		if (historyFragment != null) {
			getSupportFragmentManager().putFragment(outState, "search_fragment", historyFragment);
		}
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		tweetsFragment = (CommonTweetListFragment)
				getSupportFragmentManager().getFragment(savedInstanceState, "tweets_fragment");
		usersFragment = (UsersViewFragment)
				getSupportFragmentManager().getFragment(savedInstanceState, "users_fragment");
		historyFragment = (SearchTweetFragment)
				getSupportFragmentManager().getFragment(savedInstanceState, "search_fragment");
	}

	/**
	 * @return search word
	 */
	private String getSearchWord() {
		// Read from the launching intent each time, so it stays the same for the life of the
		// activity.
		return getIntent().getStringExtra("search_word");
	}

	/**
	 * restore search word before activitystart
	 */
	public final void restoreQuery() {
		// Called before launching another search so this screen keeps its own word, expanded but
		// unfocused and with the keyboard closed.
		searchView.setQuery(query, false);
		searchView.setIconified(false);
		searchView.clearFocus();
		Utils.closeKeyBoard(getApplicationContext(), searchView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// searchView is first assigned here; updateSuggestions and restoreQuery depend on it.
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(queryListener);
		searchView.setQueryHint(getResources().getString(R.string.searchable_hint));
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public final void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus shows suggestions for the current text; losing focus passes an
				// empty query, which restores each list's own adapter.
				if (hasFocus) {
					updateSuggestions(searchView.getQuery().toString());
				} else {
					updateSuggestions("");
				}
			}
		});
		String searchWord = getSearchWord();
		// The history screen starts expanded and hides save and add-tab, since both actions read
		// getSearchWord, which is null here.
		if (searchWord == null) {
			searchView.setIconified(false);
			menu.findItem(R.id.action_save_search).setVisible(false);
			menu.findItem(R.id.action_add_tab).setVisible(false);
		} else {
			// Result screens start collapsed but prefilled with their word.
			searchView.setIconified(true);
			searchView.setQuery(searchWord, false);
		}
		// Clears focus so the keyboard does not open as the menu is built.
		searchView.clearFocus();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save_search:
				SaveSearchTask saveSearchTask = new SaveSearchTask();
				// The save runs off the main thread; its outcome is handled in
				// SaveSearchTask.onPostExecute.
				saveSearchTask.execute(getSearchWord());
				break;
			case R.id.action_add_tab:
				// Adds a tab for this word, then broadcasts so receivers of that action are told
				// the tabs changed.
				BTMainTab.addSearchTab(twitterUser.getUserId(), getSearchWord());
				Utils.showShortToast(getApplicationContext(), getString(R.string.added_tab_msg));
				sendBroadcast(new Intent("home_change_main_tab_broadcast"));
				break;
			case android.R.id.home:
				// Closes the keyboard before finish, which also deletes this screen's cached rows.
				Utils.closeKeyBoard(this, searchView);
				finish();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, pairing with the registration in onCreate.
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	@Override
	public void onPositiveBtnClick(String dialogIdentifier) {
		if (dialogIdentifier != null) {
			// Retweet and delete confirmations go to the tweets adapter and are ignored when this
			// screen has no tweets list.
			if (dialogIdentifier.equals("tag_retweet_confirm_dialog")) {
				if (tweetsFragment != null) {
					tweetsFragment.adapter.retweetStatus();
				}
			} else if (dialogIdentifier.equals("tag_delete_status_confirm_dialog")) {
				if (tweetsFragment != null) {
					tweetsFragment.adapter.deleteStatus();
				}
			} else if (dialogIdentifier.equals("tag_delete_saved_confirm_dialog")) {
				if (historyFragment != null) {
					SearchTweetFragment history = historyFragment;
					SearchQuery selected = history.searchAdapter.selectedQuery;
					// Deletes the selected saved search by its itemId on the history fragment's
					// own background task.
					history.new DestroySavedSearchTask().execute(selected.itemId);
				}
			} else if (dialogIdentifier.equals("tag_delete_history_confirm_dialog")) {
				if (historyFragment != null) {
					SearchTweetFragment history = historyFragment;
					SearchQuery selected = history.searchAdapter.selectedQuery;
					KVStorage storage = AppPrefs.getPackageStorage(history.context);
					// Only the first stored entry with the same query text is removed, whatever
					// its type.
					ArrayList<SearchQuery> histories = SearchQuery.fromJson(storage.getString("search_history_data"));
					for (int i = 0; i < histories.size(); i++) {
						if (histories.get(i).query.equals(selected.query)) {
							histories.remove(i);
							break;
						}
					}
					storage.saveString("search_history_data", SearchQuery.listToJson(histories));
					history.searchAdapter.removeSelectedQuery();
					// Refills the adapter after the removal. With 5 stored entries, size becomes 2
					// and entry 2 is inserted at adapter position 3; with exactly 3, entry 0 is
					// inserted there and position 4 is then removed. Fewer than 3 entries leave
					// the list as is.
					ArrayList<SearchQuery> recentHistories = SearchQuery.loadHistory(history.context);
					int size = recentHistories.size();
					if (size >= 3) {
						size -= 3;
						SearchQuery nextQuery = recentHistories.get(size);
						SearchAdapter adapter = history.searchAdapter;
						adapter.queries.add(3, nextQuery);
						adapter.notifyItemInserted(3);
						if (size == 0) {
							adapter.queries.remove(4);
							adapter.notifyItemRemoved(4);
						}
					}
				}
			}
		}
	}

	@Override
	public void onNeutralBtnClick(String dialogIdentifier) {
	}

	@Override
	public void onNegativeBtnClick(String dialogIdentifier) {
		// Do nothing
	}

	@Override
	public void onDialogCancel(String dialogIdentifier) {
		// Do nothing
	}

	@Override
	public void onDialogDismiss(String dialogIdentifier) {
		// Do nothing
	}

	@Override
	public void onItemsClick(String dialogIdentifier, int itemIndex) {
		// Tweet menu results go to the tweets list; a pick from the recent-search dialog starts a
		// new search.
		if (dialogIdentifier != null) {
			if (dialogIdentifier.equals("tag_tweet_menu_dialog")) {
				if (tweetsFragment != null) {
					tweetsFragment.onDialogResult(dialogIdentifier, itemIndex);
				}
			} else if (dialogIdentifier.equals("recent_search_list_dialog")) {
				if (historyFragment != null) {
					SearchTweetFragment history = historyFragment;
					ArrayList<SearchQuery> histories = SearchQuery.loadHistory(history.context);
					// newest entries first
					ArrayList<SearchQuery> reversed = new ArrayList<>(histories.size());
					// For example, stored [a, b, c] gives reversed [c, b, a], so itemIndex 0 picks
					// c.
					for (int i = histories.size() - 1; i >= 0; i--) {
						reversed.add(histories.size() - 1 - i, histories.get(i));
					}
					SearchQuery selected = reversed.get(itemIndex);
					// Launches with the type the entry reports through getSearchType.
					startWithType(history.context, selected.query, selected.getSearchType());
				}
			}
		}
	}

	@Override
	public final void onMenuItemClick(String dialogIdentifier, int itemIndex, String text) {
		// Text-input results from the tweet menu dialog are forwarded only when a tweets list
		// exists.
		if ((dialogIdentifier != null)
			&& dialogIdentifier.equals("tag_tweet_menu_dialog")
			&& (tweetsFragment != null)) {
			tweetsFragment.onDialogInputResult(dialogIdentifier, itemIndex, text);
		}
	}

	/**
	 * post-process of finishing activity
	 */
	@Override
	public void finish() {
		// Deletes the cached rows for this screen's list type before finishing. Tweets are checked
		// first, and the history screen deletes nothing.
		if (tweetsFragment != null) {
			int type = tweetsFragment.reuseTypeId;
			BTStatus.deleteQuery().where("tlType = ?", type).execute();
		} else if (usersFragment != null) {
			int type = usersFragment.listType;
			BTTwitterUser.deleteAll().where("listType = ?", type).execute();
		}
		super.finish();
	}

	/**
	 * execution save search request
	 */
	final class SaveSearchTask
			extends AsyncTask<String, Object, SavedSearch> {
		/**
		 * Set on the background thread and read in onPostExecute after doInBackground returns.
		 */
		private TwitterException lastException;

		@Override
		protected final SavedSearch doInBackground(String... params) {
			return createSavedSearch(params);
		}

		@Override
		protected final void onPostExecute(SavedSearch result) {
			Context context = getApplicationContext();
			if (result == null) {
				if (lastException != null) {
					Utils.showLongToast(context,
							TwitterHelper.getErrorMessage(context, lastException));
				} else if (!Utils.isNetworkConnected(context)) {
					Utils.showShortToast(context, getString(R.string.network_disconnect));
				}
			} else {
				Utils.showShortToast(context, getString(R.string.saved_search_memo_msg));
				// History screens reload on this broadcast, so the new saved search appears there.
				sendBroadcast(new Intent("search_refresh_broadcast"));
			}
		}

		private SavedSearch createSavedSearch(String... params) {
			// The first argument is the word passed by the save menu item, which is hidden when
			// there is no word.
			String query = params[0];
			Twitter twitter = TwitterHelper.createTwitter();
			SavedSearch search = null;
			try {
				search = twitter.createSavedSearch(query);
			} catch (TwitterException e) {
				lastException = e;
				Log.e("beeter", "SavedSearchTask:" + e.getMessage());
			}
			return search;
		}
	}
}

/*
 * Hosts the tweet composer, a TweetInputFragment, and feeds it its starting content. On first
 * creation onCreate builds the fragment's arguments either from a system ACTION_SEND share or from
 * the extras set by the static start methods. The activity also listens for dialog results and
 * permission results, and routes each into the fragment by tag or by the fragment's pending
 * request code. On destroy, text that was not sent is saved as a draft unless this is a direct
 * message or auto-save is turned off.
 */
package me.b0ne.android.apps.beeter.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;

import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.Twitter;

import java.util.ArrayList;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.fragments.MenuDialogFragment;
import me.b0ne.android.apps.beeter.fragments.SelectUserDialogFragment;
import me.b0ne.android.apps.beeter.fragments.TweetInputFragment;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
import me.b0ne.android.apps.beeter.models.TweetDraft;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.Utils;

public class TweetInputActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, MenuDialogFragment.MenuDialogListener, SelectUserDialogFragment.SelectUserDialogListener, CDialogFragment.CDialogListener
{
	/**
	 * Set on first creation or by onRestoreInstanceState. It is null while neither has run, which
	 * is why most callbacks check it first.
	 */
	private TweetInputFragment tweetInputFragment;

	public static void start(Context context)
	{
		context.startActivity(new Intent(context, TweetInputActivity.class));
	}

	/**
	 * The caller may pass a Context outside an activity, which is why FLAG_ACTIVITY_NEW_TASK is
	 * set here and in the other start methods.
	 */
	public static void startWithSharedText(Context context, String sharedText)
	{
		Intent intent = new Intent(context, TweetInputActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("shared_text", sharedText);
		context.startActivity(intent);
	}

	public static void startWithImage(Context context, Uri imageUri)
	{
		Intent intent = new Intent(context, TweetInputActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("img_uri_string", imageUri.toString());
		context.startActivity(intent);
	}

	/**
	 * The home composer hands a picked or shot image over with this; same as startWithImage.
	 */
	public static void start(Context context, Uri imageUri)
	{
		startWithImage(context, imageUri);
	}

	public static void startReply(Context context, String replyStatusJson)
	{
		Intent intent = new Intent(context, TweetInputActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("reply_status_json_string", replyStatusJson);
		context.startActivity(intent);
	}

	public static void startQuote(Context context, String quoteStatusJson)
	{
		Intent intent = new Intent(context, TweetInputActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("quote_status_json_string", quoteStatusJson);
		context.startActivity(intent);
	}

	public static void startDirectMessage(Context context, String dmUserJson)
	{
		Intent intent = new Intent(context, TweetInputActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("dm_user_json_string", dmUserJson);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);

		Intent intent = getIntent();
		// The fragment is built only on first creation. On recreation it comes back through the
		// fragment manager instead.
		if (savedInstanceState == null)
		{
			Bundle args = new Bundle();
			// Shares from other apps arrive as ACTION_SEND. Only plain text and image types are
			// handled, and other types give empty arguments.
			if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND))
			{
				if (intent.getType().equals("text/plain"))
				{
					String text = intent.getExtras().getString(Intent.EXTRA_TEXT);
					String subject = intent.getExtras().getString(Intent.EXTRA_SUBJECT);
					// A space comes first, and an empty subject still leaves its separating space.
					// Subject "Hi" with text "link" gives " Hi link"; no subject gives "  link".
					args.putString("shared_text", " " + (subject == null || subject.length() == 0 ? "" : subject) + " " + text);
				}
				else if (intent.getType().startsWith("image/"))
				{
					// The shared image's content Uri goes under the same "shared_uri" key that
					// in-app image launches use.
					args.putParcelable("shared_uri", intent.getParcelableExtra(Intent.EXTRA_STREAM));
				}
			}
			else
			{
				String replyStatusJson = intent.getStringExtra("reply_status_json_string");
				String quoteStatusJson = intent.getStringExtra("quote_status_json_string");
				String imageUri = intent.getStringExtra("img_uri_string");
				String dmUserJson = intent.getStringExtra("dm_user_json_string");
				String sharedText = intent.getStringExtra("shared_text");

				// The in-app extras are not exclusive: every one that is present is copied, so the
				// fragment gets all of them.
				if (replyStatusJson != null)
				{
					args.putString("reply_status_json_string", replyStatusJson);
				}
				if (quoteStatusJson != null)
				{
					args.putString("quote_status_json_string", quoteStatusJson);
				}
				if (imageUri != null)
				{
					// Sent as a string by startWithImage and parsed back to a Uri here.
					args.putParcelable("shared_uri", Uri.parse(imageUri));
				}
				if (dmUserJson != null)
				{
					args.putString("dm_user_json_string", dmUserJson);
				}
				if (sharedText != null)
				{
					args.putString("shared_text", sharedText);
				}
			}

			tweetInputFragment = TweetInputFragment.newInstance(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.base_frame, tweetInputFragment).commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (tweetInputFragment != null)
		{
			getSupportFragmentManager().putFragment(outState, "tweet_input_fragment", tweetInputFragment);
		}
	}

	@Override
	protected void onRestoreInstanceState(final @NonNull Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Uses the key from onSaveInstanceState. Note that the fragment is added without a tag in
		// onCreate.
		tweetInputFragment = (TweetInputFragment)getSupportFragmentManager().getFragment(savedInstanceState, "tweet_input_fragment");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Scans the parallel permission and result arrays, recording whether storage, camera or
		// coarse location was granted.
		boolean locationGranted = false;
		boolean cameraGranted = false;
		boolean storageGranted = false;
		for (int i = 0; i < permissions.length; i++)
		{
			if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
			{
				storageGranted = true;
			}
			if (permissions[i].equals(Manifest.permission.CAMERA) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
			{
				cameraGranted = true;
			}
			if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
			{
				locationGranted = true;
			}
		}

		if (tweetInputFragment != null)
		{
			// The toast shows only when none of the three was granted, which includes an empty
			// result from a cancelled request. If any one was granted, the pending action runs.
			if (!cameraGranted && !storageGranted && !locationGranted)
			{
				Utils.showLongToast(this, getString(R.string.device_permission_denied_msg));
			}
			else
			{
				// resume the action that asked for the permission
				TweetInputFragment fragment = tweetInputFragment;
				// Request types 1, 2 and 4 resume gallery, camera and network location. Any other
				// value is ignored.
				switch (fragment.selectedRequestCode)
				{
					case 1:
						fragment.pickImage();
						break;
					case 2:
						fragment.launchCamera();
						break;
					case 4:
						fragment.startLocationUpdates(LocationManager.NETWORK_PROVIDER);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Closes the keyboard through the fragment's view before leaving.
				Utils.closeKeyBoard(this, tweetInputFragment.getView());
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPositiveBtnClick(String tag)
	{

	}

	@Override
	public void onNeutralBtnClick(String tag)
	{

	}

	@Override
	public void onNegativeBtnClick(String tag)
	{
		// When the mention or hashtag picker is closed without a choice, the keyboard comes back
		// so typing can go on.
		if (tag != null && tweetInputFragment != null && (tag.equals("get_mentions_dialog") || tag.equals("get_hashtags_dialog")))
		{
			tweetInputFragment.showSoftKeyboard(null);
		}
	}

	@Override
	public void onItemsClick(String tag, int which)
	{
		if (tag != null && tweetInputFragment != null)
		{
			if (tag.equals("select_account_dialog"))
			{
				TweetInputFragment fragment = tweetInputFragment;
				// which indexes the list from getDisplayUsers, so the dialog's item order must match
				// it.
				BTTwitterUser account = TwitterHelper.getDisplayUsers(fragment.context).get(which);
				// Switching account swaps the profile header and the Twitter session the fragment
				// uses, and marks accountChanged so the draft code can find the right account.
				long accountUserId = account.getUserId();
				fragment.accountChanged = true;
				Picasso.with(fragment.context).load(account.profileImgUrlHttps).into(fragment.profileIconImg);
				fragment.profileUserName.setText(account.name);
				fragment.profileScreenName.setText("@" + account.screenName);
				fragment.twitterSession = Twitter.getSessionManager().getSession(accountUserId);
			}
			else if (tag.equals("get_hashtags_dialog"))
			{
				ArrayList<String> hashtags = BTStatus.getHashtags(this);
				// which indexes the hashtag history list in the order getHashtags returns
				// it.
				tweetInputFragment.insertText(" #" + hashtags.get(which));
			}
		}
	}

	@Override
	public final void onMenuItemClick(String tag, int itemResId, String selectedOptionTag)
	{

	}

	@Override
	public final void onUserSelected(String tag, BTTwitterUser user)
	{
		// The chosen user is inserted as a mention, such as "@abc".
		if (tag.equals("get_mentions_dialog") && tweetInputFragment != null)
		{
			tweetInputFragment.insertText("@" + user.screenName);
		}
	}

	@Override
	public void onDialogCancel(String tag)
	{
		if (tag != null && tweetInputFragment != null && (tag.equals("get_mentions_dialog") || tag.equals("get_hashtags_dialog")))
		{
			tweetInputFragment.showSoftKeyboard(null);
		}
	}

	@Override
	public void onDialogDismiss(String tag)
	{
		if (tag != null && tweetInputFragment != null && (tag.equals("get_mentions_dialog") || tag.equals("get_hashtags_dialog")))
		{
			tweetInputFragment.showSoftKeyboard(null);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Present only when composing a direct message, and such text is never kept as a draft.
		String dmUserJson = getIntent().getStringExtra("dm_user_json_string");

		// keep unsent tweet text as a draft
		if (tweetInputFragment != null && !tweetInputFragment.sent && dmUserJson == null && !AppPrefs.isNotAutoSaveDraft(this))
		{
			TweetInputFragment fragment = tweetInputFragment;
			String text = fragment.inputText.getText().toString();
			long replyStatusId = fragment.replyStatus != null ? fragment.replyStatus.statusId : 0L;
			long currentUserId = fragment.user.getUserId();
			// After an account switch the draft belongs to the chosen session's account. Otherwise
			// it belongs to the fragment's user.
			long draftUserId = fragment.accountChanged ? fragment.twitterSession.getId() : currentUserId;
			// The draft also keeps attached media, location and the reply target; the reply target
			// is 0 when this is not a reply.
			TweetDraft.save(fragment.context, draftUserId, text, fragment.mediaNames, fragment.latitude, fragment.longitude, replyStatusId);
		}
		super.onDestroy();
	}
}

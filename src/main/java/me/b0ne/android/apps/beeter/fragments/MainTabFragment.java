/*
 * Runs the home screen: a tab pager of timelines, a direct-message list and a license page, plus a
 * footer compose bar that can post without leaving the screen. onActivityCreated wires everything
 * in a fixed order: default tabs, preferences, footer button order, the pager adapter and its
 * listeners, the compose bar listeners, then restored media and the initial tab. Images picked or
 * captured come back through onActivityResult keyed by request code. They are shown as thumbnails
 * by addMediaItem and recorded by generated name in mediaNames, which the send button passes to
 * UpdateStatusService with the text, optional coordinates and draft id. Keyboard, location and
 * tab-position state live in fields shared by the listeners and lifecycle callbacks.
 */
package me.b0ne.android.apps.beeter.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.DraftListActivity;
import me.b0ne.android.apps.beeter.activities.HomeActivity;
import me.b0ne.android.apps.beeter.activities.TweetInputActivity;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTMainTab;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.Draft;
import me.b0ne.android.apps.beeter.models.MediaUrlUtils;
import me.b0ne.android.apps.beeter.models.TwitterConfiguration;
import me.b0ne.android.apps.beeter.models.TwitterHelper;
import me.b0ne.android.apps.beeter.services.UpdateStatusService;
import me.b0ne.android.orcommon.CDialogFragment;
import me.b0ne.android.orcommon.ImageUtils;
import me.b0ne.android.orcommon.KVStorage;
import me.b0ne.android.orcommon.Utils;

import rx.Observable;
import rx.Observer;

/**
 * Fragment for main tab.
 */
public final class MainTabFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Application context, assigned in onActivityCreated; every listener and helper below uses it,
     * so none of them may run before that method.
     */
    public Context context;
    /**
     * Static, so all instances share the last value read; above 0 selects black icons and black
     * countdown text, 0 or below selects white.
     */
    private static int themeStyle;

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    public PagerSlidingTabStrip tabStrip;
    public ViewPager viewPager;

    /**
     * footerLayout holds the short buttons and footerSubLayout the inline compose bar; long
     * presses switch which one is visible.
     */
    public LinearLayout footerLayout;
    private LinearLayout defaultMenuLayout;
    private Button tweetInputButton;
    private Button tweetPhotoButton;
    private Button tweetCameraButton;
    public LinearLayout footerSubLayout;
    ImageButton toggleToolsButton;
    EditText tweetInput;
    private LinearLayout sendButton;
    private TextView countdownText;
    LinearLayout mediaViewLayout;
    LinearLayout mediaItemsLayout;
    private View toolsLayout;
    private ImageButton addPhotoButton;
    private ImageButton takeCameraButton;
    private ImageButton addHashtagButton;
    private ImageButton addUserButton;
    private ImageButton addLocationButton;
    private ImageButton draftButton;

    /**
     * Characters left after the last measurement of the compose text; send refuses while it is
     * negative. It holds 140 until the first measurement arrives.
     */
    int remainingChars = 140;
    /**
     * Generated storage names of attached images in thumbnail order; name i belongs to the child
     * of mediaItemsLayout whose tag is i.
     */
    ArrayList<String> mediaNames;
    /**
     * File values for the pending camera capture; kept in the saved state so a result for code 2
     * or 4 can still find the file after recreation.
     */
    private HashMap<String, String> cameraImageValues;
    /**
     * Draft loaded from the draft list; its id travels with the next send, which then sets this
     * back to null.
     */
    Draft draft;
    /**
     * Configuration passed to TwitterHelper.getRemainingCharacters whenever the countdown is
     * measured.
     */
    TwitterConfiguration counter;
    Location location;
    /**
     * Coordinates are sent only while this is true and location is non-null; the location button
     * and the listener's out-of-service case turn it off.
     */
    boolean locationEnabled = false;
    private LocationManager locationManager;

    public List<BTMainTab> tabs;
    public TabPagerAdapter pagerAdapter;
    /**
     * When true, onResume clears focus and closes the keyboard; flows that leave for a picker or
     * dialog set it false so the keyboard survives one resume, after which onResume sets it back
     * to true.
     */
    private boolean hideKeyboard = true;
    private CDialogFragment loadingDialog;
    private KVStorage storage;
    /**
     * Set by each checkMediaPermission call and written to and read from the saved state.
     */
    public int selectedRequestCode;

    /**
     * Updated by onPageSelected and read by the scroll-state and app-bar offset listeners to find
     * the current tab's type.
     */
    private int currentTabPosition = 0;
    public boolean isTweetInputShown;

    /**
     * The arguments bundle is empty, so current_type reads as 0 later and no tab is selected
     * beyond the first.
     */
    public static MainTabFragment newInstance() {

        MainTabFragment fragment = new MainTabFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A non-zero currentType makes onActivityCreated select the first tab whose type matches it.
     */
    public static MainTabFragment newInstance(int currentType) {

        MainTabFragment fragment = new MainTabFragment();
        Bundle args = new Bundle();
        args.putInt("current_type", currentType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views here; listeners are attached in onActivityCreated because they need
        // the activity and context.
        View rootView = inflater.inflate(R.layout.main_tab, container, false);
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appbar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);

        // Tweet Input area
        footerLayout = (LinearLayout) rootView.findViewById(R.id.footer_layout);
        // The three footer buttons are found inside footerLayout, but onActivityCreated re-adds
        // them to defaultMenuLayout in the user's saved order.
        defaultMenuLayout = (LinearLayout) rootView.findViewById(R.id.footer_default_menu_layout);
        tweetInputButton = (Button) footerLayout.findViewById(R.id.tweet_input_btn);
        tweetPhotoButton = (Button) footerLayout.findViewById(R.id.tweet_photo_btn);
        tweetCameraButton = (Button) footerLayout.findViewById(R.id.tweet_camera_btn);

        footerSubLayout = (LinearLayout) rootView.findViewById(R.id.footer_sub_layout);
        toggleToolsButton = (ImageButton) footerSubLayout.findViewById(R.id.toggle_tweet_tools_btn);
        tweetInput = (EditText) footerSubLayout.findViewById(R.id.input_tweet);
        sendButton = (LinearLayout) footerSubLayout.findViewById(R.id.send_btn);
        countdownText = (TextView) footerSubLayout.findViewById(R.id.text_countdown);

        mediaViewLayout = (LinearLayout) rootView.findViewById(R.id.media_view_layout);
        mediaItemsLayout = (LinearLayout) rootView.findViewById(R.id.media_items_layout);

        toolsLayout = rootView.findViewById(R.id.tweet_tools_layout);
        addPhotoButton = (ImageButton) rootView.findViewById(R.id.add_photo_btn);
        takeCameraButton = (ImageButton) rootView.findViewById(R.id.take_camera_btn);
        addHashtagButton = (ImageButton) rootView.findViewById(R.id.add_hashtag_btn);
        addUserButton = (ImageButton) rootView.findViewById(R.id.add_user_btn);
        addLocationButton = (ImageButton) rootView.findViewById(R.id.add_location_btn);
        draftButton = (ImageButton) rootView.findViewById(R.id.draft_btn);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        // Requires an active session; its id selects which tabs are created and loaded.
        final long userId = TwitterHelper.getActiveSession().getId();

        // Default tabs must exist before getTabs reads them a few lines below.
        BTMainTab.createDefaultTabs(context, userId);
        counter = TwitterConfiguration.loadConfiguration(context);
        storage = AppPrefs.getTempStorage(context);
        themeStyle = AppPrefs.getThemeIndex(context);
        isTweetInputShown = AppPrefs.getPackageStorage(context).getBoolean("is_view_tweet_input_on_home");
        loadingDialog = CDialogFragment.newInstance();
        loadingDialog.setLoading(true);
        loadingDialog.setContentViewId(R.layout.loading_dialog);

        // Set default menu buttons
        net.vvakame.util.jsonpullparser.util.JsonArray sortKeys = AppPrefs.getHomeMenuButtonSort(context);
        // Detaches the buttons inflated from the layout so they can be re-added in saved order.
        // Keys 1, 2 and 3 map to input, photo and camera; other keys are skipped and a missing key
        // leaves its button hidden, e.g. sort [3, 1] shows camera then input and no photo button.
        defaultMenuLayout.removeAllViewsInLayout();

        for (int i = 0; i < sortKeys.size(); i++) {
            switch (Integer.valueOf(sortKeys.get(i).toString())) {
                case 1:
                    defaultMenuLayout.addView(tweetInputButton);
                    break;
                case 2:
                    defaultMenuLayout.addView(tweetPhotoButton);
                    break;
                case 3:
                    defaultMenuLayout.addView(tweetCameraButton);
                    break;
            }
        }

        // The same list object is given to the adapter below, so the pager and this fragment read
        // identical tab data.
        tabs = BTMainTab.getTabs(context, userId);
        HomeActivity activity = (HomeActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");

        pagerAdapter = new TabPagerAdapter(getFragmentManager());
        pagerAdapter.tabs = this.tabs;
        // The adapter must be set before the strip is bound to the pager, since the strip reads
        // titles from it.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        tabStrip.setViewPager(viewPager);

        // Tapping the tab that is already selected scrolls its list to the top; the license tab
        // (type 100) is left alone.
        tabStrip.setOnTabReselectedListener(new PagerSlidingTabStrip.OnTabReselectedListener() {
            @Override
            public void onTabReselected(int position) {
                int index = viewPager.getCurrentItem();
                BTMainTab mainTab = tabs.get(position);
                if (mainTab.type == 100) {
                    return;
                }

                if (mainTab.type == 3) {
                    DmConversationListFragment fragment = (DmConversationListFragment)
                            pagerAdapter.instantiateItem(viewPager, index);
                    // The DM list is refreshed only once its view exists and no refresh is
                    // running, which avoids starting a second load on repeated taps.
                    if (fragment.recyclerView != null && !fragment.refreshLayout.isRefreshing()) {
                        fragment.recyclerView.post(fragment.scrollToTop);
                        fragment.refreshLayout.setRefreshing(true);
                        fragment.loadMessages();
                    }
                } else {
                    CommonTweetListFragment fragment =
                            (CommonTweetListFragment) pagerAdapter.instantiateItem(viewPager, position);
                    fragment.scrollToTop();
                }
            }
        });

        // The strip keeps the pager's page-change listener for itself and forwards events to this
        // one.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentTabPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Acts only once scrolling settles, so a swipe across several pages refreshes just
                // the page it lands on.
                if (state != ViewPager.SCROLL_STATE_IDLE) {
                    return;
                }

                int mainTabType = tabs.get(currentTabPosition).type;
                // The DM tab, the license tab and the type 1 timeline are not refreshed on
                // arrival; every other tab calls refreshTimelineOnce.
                if (mainTabType == 3
                        || mainTabType == 100
                        || mainTabType == 1) {
                    return;
                }

                CommonTweetListFragment fragment =
                        (CommonTweetListFragment) pagerAdapter.instantiateItem(viewPager, currentTabPosition);
                fragment.refreshTimelineOnce();
            }
        });

        // Tweet Input area
        tweetInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A short tap opens the full compose screen; a long press instead swaps in the
                // inline compose bar and saves that choice.
                TweetInputActivity.start(getActivity());
            }
        });
        tweetInputButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                footerLayout.setVisibility(View.GONE);
                footerSubLayout.setVisibility(View.VISIBLE);
                AppPrefs.setViewTweetInputOnHome(context, true);
                isTweetInputShown = true;
                return true;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The limit is checked for whichever session is active at send time, not the
                // userId read when the screen was built.
                long currentUserId = TwitterHelper.getActiveSession().getId();
                if (BTStatus.isTweetLimited(context, currentUserId)) {
                    Utils.showLongToast(context, context.getString(R.string.restricted_common_msg));
                    return;
                }

                String tweetTxt = tweetInput.getText().toString();
                // Nothing is sent when over the limit or when both text and media are empty. An
                // empty text with one image is sent; text measuring 10 over the limit leaves
                // remainingChars at -10 and is blocked.
                if (remainingChars < 0 || (mediaNames.size() == 0 && tweetTxt.length() == 0)) {
                    return;
                }

                // Without location enabled or before any fix, 0,0 is sent.
                double latitude =  0, longitude = 0;
                if (locationEnabled && location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }

                // 0 is sent when no draft was loaded.
                long draftId = 0;
                if (draft != null) {
                    draftId = draft.getId();
                }

                // After handing off, the compose state is reset; a new list is assigned instead of
                // clearing the old one, so the list passed to startUpdate is not emptied here.
                UpdateStatusService.startUpdate(getActivity(), tweetTxt, mediaNames, null, null, latitude, longitude, draftId);
                draft = null;
                mediaNames = new ArrayList<>();
                mediaItemsLayout.removeAllViewsInLayout();
                mediaViewLayout.setVisibility(View.GONE);
                tweetInput.setText("");
                // Clears the stored text so the next start does not restore the sent tweet.
                BTStatus.saveTweetInputText(context, null);
                // Undoes the disable that addMediaItem applies once four images are attached.
                toggleToolsButton.setEnabled(true);
            }
        });
        // Long press on send returns to the button footer and saves that choice.
        sendButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                footerLayout.setVisibility(View.VISIBLE);
                footerSubLayout.setVisibility(View.GONE);
                AppPrefs.setViewTweetInputOnHome(context, false);
                isTweetInputShown = false;
                return true;
            }
        });

        tweetPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Codes 1 and 2 lead to the full compose screen from onActivityResult, while codes
                // 3 and 4 from the tool buttons attach the image inline.
                checkMediaPermission(1);
            }
        });
        tweetCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkMediaPermission(2);
            }
        });
        // Restores the footer mode saved in preferences.
        if (isTweetInputShown) {
            footerLayout.setVisibility(View.GONE);
            footerSubLayout.setVisibility(View.VISIBLE);
        }
        mediaViewLayout.setVisibility(View.GONE);

        // Created before the saved text is set and before saved names are restored, both of which
        // touch it.
        mediaNames = new ArrayList<>();
        tweetInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppPrefs.getInputTextSize(context));
        // Each change measures the text and saves it on an io thread, then on the main thread
        // stores the count and redraws the countdown.
        tweetInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
                final String input = charSequence.toString();
                Observable.create(new Observable.OnSubscribe() {
                    @Override
                    public void call(Object object) {
                        rx.Subscriber subscriber = (rx.Subscriber) object;
                        // This local shadows the field; the field is only written in onNext on the
                        // main thread.
                        int remainingChars = TwitterHelper.getRemainingCharacters(counter, input, false);
                        BTStatus.saveTweetInputText(context, input);
                        subscriber.onNext(Integer.valueOf(remainingChars));
                        subscriber.onCompleted();
                    }
                }).subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {

                    @Override
                    public void onError(Throwable throwable) {
                        // ignore
                    }

                    @Override
                    public void onCompleted() {
                        // onCompleted follows onNext, so it reads the value onNext just stored.
                        updateCountdown(MainTabFragment.this.remainingChars);
                    }

                    @Override
                    public void onNext(Object result) {
                        MainTabFragment.this.remainingChars = (Integer) result;
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Setting the saved text fires the watcher, so the countdown is measured at startup too.
        tweetInput.setText(BTStatus.getTweetInputText(context));

        // One listener serves all tool buttons and dispatches by view id.
        toggleToolsButton.setOnClickListener(buttonClickListener);
        addPhotoButton.setOnClickListener(buttonClickListener);
        takeCameraButton.setOnClickListener(buttonClickListener);
        addUserButton.setOnClickListener(buttonClickListener);
        addHashtagButton.setOnClickListener(buttonClickListener);
        addLocationButton.setOnClickListener(buttonClickListener);
        draftButton.setOnClickListener(buttonClickListener);

        // Restores the pending camera file values and rebuilds thumbnails from bitmaps in temp
        // storage; names whose bitmap is not in storage are dropped along with their thumbnail.
        if (savedInstanceState != null) {
            cameraImageValues =
                    (HashMap<String, String>) savedInstanceState.getSerializable("camera_img_value");
            ArrayList<String> tempNames = savedInstanceState.getStringArrayList("media_name_list");
            if (tempNames.size() > 0) {
                mediaViewLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < tempNames.size(); i++) {
                    final String name = tempNames.get(i);
                    final Bitmap bitmap = storage.getBitmap(name);
                    if (bitmap != null) {
                        // Thumbnails are scaled with a size argument of 150.
                        final Bitmap optimizedBitmap = ImageUtils.optimizeBitmap(bitmap, 150);
                        addMediaItem(optimizedBitmap);
                        mediaNames.add(name);
                    }
                }
            }

            hideKeyboard = savedInstanceState.getBoolean("is_hide_keyboard");
            selectedRequestCode = savedInstanceState.getInt("selected_request_code");
        }

        // The drawer is set up after setSupportActionBar so its toggle syncs with the toolbar just
        // installed.
        activity.initDrawer();
        activity.drawerToggle.syncState();

        // Both factories set arguments, so getArguments is non-null here; 0 means no requested
        // tab.
        int currentType = getArguments().getInt("current_type");
        if (currentType != 0) {
            selectTabByType(currentType);
        }

        // With the compose bar visible, the keyboard is closed after 200 ms so restored text does
        // not leave it open.
        if (isTweetInputShown) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.closeKeyBoard(context, tweetInput);
                }
            }, 200);
        }
    }

    /**
     * The offset listener added here is removed in onPause, so it only runs while the screen is in
     * front.
     */
    @Override
    public void onResume() {
        super.onResume();
        appBarLayout.addOnOffsetChangedListener(this);
        if (hideKeyboard) {
            tweetInput.clearFocus();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.closeKeyBoard(context, tweetInput);
                }
            }, 300);
        } else {
            hideKeyboard = true;
        }
    }

    /**
     * Keys written here are the ones read back in onActivityCreated; camera values are written
     * only once a capture has started.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("media_name_list", mediaNames);
        if (cameraImageValues != null) {
            outState.putSerializable("camera_img_value", cameraImageValues);
        }
        outState.putBoolean("is_hide_keyboard", hideKeyboard);
        outState.putInt("selected_request_code", selectedRequestCode);
    }

    /**
     * Only RESULT_OK is handled: 1 opens compose with a picked image, 2 saves the captured photo
     * and opens compose, 3 and 4 attach inline, 5 loads a draft. Every outcome, cancel included,
     * ends by focusing the input and showing the keyboard.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Uri uri = data.getData();
                TweetInputActivity.start(getActivity(), uri);
            } else if (requestCode == 2) {
                // Uses the file values created by openCamera or restored from saved state.
                Uri uri = ImageUtils.saveImageFile(context.getContentResolver(), cameraImageValues);
                TweetInputActivity.start(getActivity(), uri);
            } else if (requestCode == 3 && data != null) {
                hideKeyboard = false;
                int childrenCount = mediaItemsLayout.getChildCount();
                // At four thumbnails the new image is ignored, and the early return also skips the
                // focus and keyboard steps at the end.
                if (childrenCount == 4) {
                    return;
                }
                // Re-measures the current text before the image is attached.
                updateCountdown(
                        TwitterHelper.getRemainingCharacters(counter, tweetInput.getText().toString(), false));

                Uri uri = data.getData();
                addMediaFromUri(uri);
            } else if (requestCode == 4) {
                hideKeyboard = false;
                int childrenCount = mediaItemsLayout.getChildCount();
                if (childrenCount == 4) {
                    return;
                }
                Uri uri = ImageUtils.saveImageFile(context.getContentResolver(), cameraImageValues);
                addMediaFromUri(uri);
            } else if (requestCode == 5 && data != null) {
                hideKeyboard = false;
                // A loaded draft replaces both the current text and every attached media item. Its
                // id is kept and sent as draftId with the next tweet only.
                draft  = Draft.parse(data.getStringExtra("draft_data"));
                tweetInput.setText(draft.getText());
                tweetInput.setSelection(tweetInput.getText().length());

                // Draft media are read from temp storage by name, the same names the background
                // save in addMediaFromUri writes.
                ArrayList<String> medias = Draft.getMediaNames(draft);
                mediaItemsLayout.removeAllViewsInLayout();
                mediaNames.clear();
                if (medias.size() > 0) {
                    mediaViewLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < medias.size(); i++) {
                        final String name = medias.get(i);
                        final Bitmap bitmap = storage.getBitmap(name);
                        final Bitmap optimizedBitmap = ImageUtils.optimizeBitmap(bitmap, 150);
                        addMediaItem(optimizedBitmap);
                        mediaNames.add(name);
                    }
                }
            }
        }

        // Reached for cancelled results too, so returning from any picker brings the keyboard up.
        tweetInput.requestFocus();
        showKeyboardDelayed(tweetInput);
    }

    /**
     * Maps the code to a permission: 1 and 3 read storage, 2 and 4 camera, 6 coarse location, any
     * other code camera. When granted, the gallery or camera opens with the same code, or network
     * location updates start. When denied, permissions are requested through AppUtils; app-op
     * denial only shows a toast.
     */
    private void checkMediaPermission(final int requestCode) {
        String permission;
        selectedRequestCode = requestCode;

        switch (requestCode) {
            case 1:
            case 3:
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;

            case 2:
            case 4:
                permission = Manifest.permission.CAMERA;
                break;

            case 6:
                permission = Manifest.permission.ACCESS_COARSE_LOCATION;
                break;

            default:
                permission = Manifest.permission.CAMERA;
                break;
        }

        int status = PermissionChecker.checkSelfPermission(context, permission);
        switch (status) {
            case PermissionChecker.PERMISSION_GRANTED:
                if (permission.equals(Manifest.permission.CAMERA)) {
                    openCamera(requestCode);
                } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    openGallery(requestCode);
                } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    startLocationUpdates(LocationManager.NETWORK_PROVIDER);
                }
                break;

            case PermissionChecker.PERMISSION_DENIED:
                if (permission.equals(Manifest.permission.CAMERA)) {
                    // Camera requests also ask for write storage alongside the camera permission.
                    AppUtils.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    });
                } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AppUtils.requestPermission(getActivity(), permission);
                } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Location requests ask for coarse and fine location together.
                    AppUtils.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    });
                }
                break;

            case PermissionChecker.PERMISSION_DENIED_APP_OP:
                Utils.showLongToast(context, context.getString(R.string.device_permission_denied_msg));
                break;

        }
    }

    /**
     * The chooser wraps an image pick; the result returns to onActivityResult with the same
     * request code.
     */
    public void openGallery(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(
                Intent.createChooser(intent, context.getString(R.string.select_image)),
                requestCode);
    }

    /**
     * cameraImageValues must be filled before the capture starts, as the result handler reads the
     * file from it; the DATA path becomes a content URI through the FileProvider authority, and
     * the camera app writes the photo there.
     */
    public void openCamera(int requestCode) {
        cameraImageValues = ImageUtils.getCameraFileValues(
                context.getString(R.string.app_camera_image_dir_name));
        File file = new File(cameraImageValues.get(MediaStore.Images.Media.DATA));
        Uri outputUri = FileProvider.getUriForFile(
                context, "me.b0ne.android.apps.beeter.provider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Stores and shows the count. Example: 5 is drawn black on themes above 0 and white otherwise;
     * -3 is drawn red.
     */
    final void updateCountdown(int count) {
        remainingChars = count;
        countdownText.setText(String.valueOf(count));
        if (count >= 0) {
            if (themeStyle > 0) {
                countdownText.setTextColor(Color.BLACK);
            } else {
                countdownText.setTextColor(Color.WHITE);
            }
        } else {
            countdownText.setTextColor(Color.RED);
        }
    }

    /**
     * Waits 200 ms before asking the input method to show the keyboard, giving the view time after
     * requestFocus.
     */
    private void showKeyboardDelayed(final View view) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(view, 0);
                if (view == null) {
                    inputMethodManager.showSoftInput(tweetInput, 0);
                } else {
                    inputMethodManager.showSoftInput(view, 0);
                }
            }
        }, 200);
    }

    /**
     * Replaces the selection with the text plus a trailing space; min and max handle a selection
     * made backwards. Example: selection 5 to 2 replaces range 2..5 with "#tag ".
     */
    public void insertText(final String text) {
        int start = tweetInput.getSelectionStart();
        int end = tweetInput.getSelectionEnd();
        tweetInput.getText().replace(Math.min(start, end), Math.max(start, end), text + " ");
        showKeyboardDelayed(tweetInput);
    }

    /**
     * hideKeyboard is cleared first so the onResume that follows a picker, dialog or activity
     * leaves the keyboard open.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // ignore activity event
            hideKeyboard = false;
            int id = view.getId();
            switch (id) {
                case R.id.add_photo_btn:
                    // Codes 3 and 4 attach the chosen image inline instead of opening the compose
                    // screen.
                    checkMediaPermission(3);
                    break;

                case R.id.take_camera_btn:
                    checkMediaPermission(4);
                    break;

                case R.id.add_hashtag_btn:
                    // Hashtag and mention dialogs are shown on this fragment's manager; chosen
                    // text can be added with insertText.
                    HashtagPickerDialog.newInstance().show(getFragmentManager(), "get_hashtags_dialog");
                    break;

                case R.id.add_user_btn:
                    MentionsDialogFragment.newInstance().show(getFragmentManager(), "get_mentions_dialog");
                    break;

                case R.id.add_location_btn:
                    // Turning location off stops the updates, clears the flag and resets the icon,
                    // so send falls back to 0,0.
                    if (locationEnabled) {
                        locationManager.removeUpdates(locationListener);
                        locationEnabled = false;
                        int enableLocationImage = themeStyle > 0 ?
                                R.drawable.ic_location_on_black_op68 : R.drawable.ic_location_on_white_op68;
                        addLocationButton.setImageResource(enableLocationImage);
                    } else {
                        // Turning location on goes through code 6; if the permission is granted,
                        // updates start on the network provider.
                        checkMediaPermission(6);
                    }
                    break;

                case R.id.draft_btn:
                    Intent intent = new Intent(context, DraftListActivity.class);
                    // The draft list returns its choice through code 5 in onActivityResult.
                    startActivityForResult(intent, 5);
                    break;

                case R.id.toggle_tweet_tools_btn:
                    // Toggles the tool row and swaps the icon between close and add for the
                    // current theme.
                    if (toolsLayout.getVisibility() == View.GONE) {
                        toolsLayout.setVisibility(View.VISIBLE);
                        int drawableId = themeStyle > 0 ?
                                R.drawable.ic_close_black_op68 : R.drawable.ic_close_white_op68;
                        toggleToolsButton.setImageResource(drawableId);
                    } else {
                        int drawableId = themeStyle > 0 ?
                                R.drawable.ic_add_black_op68 : R.drawable.ic_add_white_op68;
                        toolsLayout.setVisibility(View.GONE);
                        toggleToolsButton.setImageResource(drawableId);
                    }
                    break;

            }
        }
    };

    /**
     * Picks the first tab with the given type, or position 0 when none matches, and scrolls there
     * with animation.
     */
    public void selectTabByType(int newTabType) {
        int position = 0;
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).type == newTabType) {
                position = i;
                break;
            }
        }
        viewPager.setCurrentItem(position, true);
    }

    /**
     * Saves the first visible row of the first type 1 tab, or tab 0 if none has that type, when
     * that fragment is in mode 1 and has items. Returns early if tabs were never built.
     */
    public void saveHomeScrollPosition() {
        if (tabs == null) {
            return;
        }
        int position = 0;
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).type == 1) {
                position = i;
                break;
            }
        }
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        CommonTweetListFragment fragment =
                (CommonTweetListFragment) adapter.instantiateItem(viewPager, position);
        if (fragment == null) {
            return;
        }
        if ((fragment.firstVisiblePosition >= 0)
                && (fragment.modeId == 1)) {
            if (fragment.adapter.getItemCount() > 0) {
                // firstVisiblePosition indexes the adapter's status list; its status id is stored
                // together with the position.
                BTStatus status = fragment.adapter.statuses.get(fragment.firstVisiblePosition);
                BTStatus.saveLastVisiblePosition(fragment.context, fragment.firstVisiblePosition);
                BTStatus.saveLastVisibleStatusId(fragment.context, status.statusId);
            }
        }
    }

    /**
     * Adds a thumbnail whose tag is the index its name will get: callers append to mediaNames
     * after this call. Example: with two names attached, the new view gets tag 2 and its name
     * lands at index 2.
     */
    private void addMediaItem(Bitmap bitmap) {
        final Bitmap image = ImageUtils.optimizeBitmap(bitmap, 150);
        final View itemView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.add_media_item, null);

        // The tag links the view to its name in mediaNames for removal.
        itemView.setTag(mediaNames.size());

        TextView removeImageButton = (TextView) itemView.findViewById(R.id.remove_item);
        removeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the name and the view, then retags the remaining children 0..size-1 so
                // tags still match indexes. Example: removing tag 1 from 0, 1, 2 leaves tags 0 and
                // 1.
                String tagIndex = itemView.getTag().toString();
                final int index = Integer.valueOf(tagIndex);
                final String targetName = mediaNames.get(index);
                mediaNames.remove(index);
                mediaItemsLayout.removeView(itemView);
                int size = mediaNames.size();
                for (int i = 0; i < size; i++) {
                    View childView = mediaItemsLayout.getChildAt(i);
                    childView.setTag(i);
                }
                // With nothing attached the strip is hidden and the countdown re-measured; under
                // four images the tool toggle is enabled again.
                if (size == 0) {
                    mediaViewLayout.setVisibility(View.GONE);
                    int count = TwitterHelper.getRemainingCharacters(counter, tweetInput.getText().toString(), false);
                    updateCountdown(count);
                } else if (size < 4) {
                    toggleToolsButton.setEnabled(true);
                }
                // The stored temp URI for the removed name is cleared on a background thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MediaUrlUtils.clearTempUri(context, targetName);
                    }
                }).start();
            }
        });

        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageview);
        imageView.setImageBitmap(image);

        mediaItemsLayout.addView(itemView);
        // The fourth thumbnail disables the tool toggle, so no more images can be added inline.
        if (mediaItemsLayout.getChildCount() == 4) {
            toggleToolsButton.setEnabled(false);
        }
    }

    /**
     * Shows a thumbnail at once, records the URI under a new name and appends the name; a
     * background task then decodes the image and saves the bitmap under the same name in temp
     * storage, which restore and draft code read.
     */
    private void addMediaFromUri(Uri uri) {
        final String name = MediaUrlUtils.generateTempImageName();
        final Bitmap bitmap = ImageUtils.optimizeBitmap(context.getContentResolver(),
                uri, 150);
        addMediaItem(bitmap);
        MediaUrlUtils.saveTempUri(context, name, uri);
        mediaNames.add(name);
        mediaViewLayout.setVisibility(View.VISIBLE);
        // store the image in the background
        Observable observable = Observable.create(
                new Observable.OnSubscribe() {
                    @Override
                    public void call(Object object) {
                        rx.Subscriber subscriber = (rx.Subscriber) object;
                        subscriber.onNext(
                                ImageUtils.optimizeBitmap(getActivity().getContentResolver(), uri)
                        );
                        subscriber.onCompleted();
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .onBackpressureBuffer();
        // With no observeOn, onNext runs on the io thread; errors are ignored, so a failed decode
        // leaves no stored bitmap for that name.
        observable.subscribe(new rx.Subscriber() {
            @Override
            public void onError(Throwable throwable) {
                // ignore
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(Object result) {
                storage.saveBitmap(name, (Bitmap) result);
            }
        });
    }

    /**
     * The cast requires the current page to be a CommonTweetListFragment; handleDialogResult
     * checks for the DM tab before calling it.
     */
    public CommonTweetListFragment getCurrentFragment() {
        TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
        return (CommonTweetListFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
    }

    /**
     * Routes a dialog's tag and result to the fragment on the current page.
     */
    public void handleDialogResult(String tag, int result) {
        int currentIndex = viewPager.getCurrentItem();
        int currentMainTabType = tabs.get(currentIndex).type;
        // The DM tab reacts only to its menu and delete confirmation tags. Every other tab gets the result
        // through its CommonTweetListFragment.
        if (currentMainTabType == 3) {
            TabPagerAdapter adapter = (TabPagerAdapter) viewPager.getAdapter();
            DmConversationListFragment fragment =
                    (DmConversationListFragment) adapter.instantiateItem(viewPager, currentIndex);
            if (tag.equals("dmlist_menu_dialog")) {
                fragment.adapter.onMenuItemSelected(1, result);
            }
            if (tag.equals("tag_delete_dm_confirm_dialog")) {
                fragment.deleteConversation();
            }
        } else {
            CommonTweetListFragment fragment = getCurrentFragment();
            fragment.onDialogResult(tag, result);
        }
    }

    /**
     * Keeps the latest fix in location and switches providers: GPS becoming available or enabled
     * moves updates to GPS, GPS disabled falls back to network, and out of service stops updates
     * and resets the button.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            MainTabFragment.this.location = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    locationManager.removeUpdates(this);
                    locationEnabled = false;
                    int drawableId = themeStyle > 0 ?
                            R.drawable.ic_location_on_black_op68 : R.drawable.ic_location_on_white_op68;
                    addLocationButton.setImageResource(drawableId);
                    break;

                case LocationProvider.AVAILABLE:
                    if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        startLocationUpdates(LocationManager.GPS_PROVIDER);
                    }
                    break;

                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                locationManager.removeUpdates(this);
                startLocationUpdates(LocationManager.GPS_PROVIDER);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                locationManager.removeUpdates(this);
                startLocationUpdates(LocationManager.NETWORK_PROVIDER);
            }
        }
    };

    /**
     * Gets the manager lazily, marks location on and turns the icon blue before checking
     * providers. A null provider name means GPS when enabled, otherwise network. The last known
     * network fix, or else the GPS one, seeds location, and updates are requested only if at least
     * one provider is enabled.
     */
    public void startLocationUpdates(String providerName){
        if (locationManager == null) {
            locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        addLocationButton.setImageResource(R.drawable.ic_location_on_blue);
        locationEnabled = true;
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        final String provider;
        if (providerName == null) {
            provider = gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        } else {
            provider = providerName;
        }

        if (gpsEnabled || networkEnabled) {
            Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (network != null) {
                location = network;
            } else if (gps != null) {
                location = gps;
            }

            // Updates come no more often than every 3000 ms and only after 20 m of movement.
            locationManager.requestLocationUpdates(
                    provider, 3000, 20, locationListener);
        }
    }

    /**
     * Pull-to-refresh on the current page is enabled only while the app bar is fully expanded
     * (offset 0); the license tab is skipped.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int mainTabType = tabs.get(currentTabPosition).type;
        if (mainTabType == 100) {
            return;
        }
        boolean isEnabled = verticalOffset == 0;
        if (mainTabType == 3) {
            DmConversationListFragment fragment = (DmConversationListFragment)
                    pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
            fragment.refreshLayout.setEnabled(isEnabled);
        } else {
            CommonTweetListFragment fragment =
                    (CommonTweetListFragment) pagerAdapter.instantiateItem(viewPager, currentTabPosition);
            if (fragment != null) {
                fragment.refreshLayout.setEnabled(isEnabled);
            }
        }
    }

    /**
     * Pairs with onResume so offsets are not delivered while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        appBarLayout.removeOnOffsetChangedListener(this);
    }

    /**
     * Removing updates here stops the listener from holding this fragment's views after it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        // Location updates started by the location button end with the screen.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    /**
     * tabs is assigned by the fragment right after construction and must be set before the pager
     * asks for a count.
     */
    public final class TabPagerAdapter extends FragmentStatePagerAdapter {

        public List<BTMainTab> tabs;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged rebuild every page, so edits to the tab list
         * take effect.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        /**
         * Builds each page from its tab's type: timelines, lists, searches and user-based lists
         * use CommonTweetListFragment, type 3 the DM list and type 100 the license page.
         */
        @Override
        public Fragment getItem(int position) {
            BTMainTab tab = tabs.get(position);
            Fragment fragment;

            switch (tab.type) {
                case 1:
                    fragment = CommonTweetListFragment.newInstance(1);
                    break;
                case 2:
                    fragment = CommonTweetListFragment.newInstance(2);
                    break;
                case 3:
                    fragment = DmConversationListFragment.newInstance();
                    break;
                case 4:
                    fragment = CommonTweetListFragment.newUserListSlugInstance(
                            tab.userId, tab.listSlug);
                    break;
                case 5:
                    fragment = CommonTweetListFragment.newSearchInstance(
                            tab.searchQuery, true);
                    break;
                case 6:
                    fragment = CommonTweetListFragment.newInstance(
                            6, tab.userId, true);
                    break;
                // Type 7 opens mode 3 keyed by the tab's owner. Unknown types get an empty Fragment.
                case 7:
                    fragment = CommonTweetListFragment.newInstance(
                            3, tab.ownerId, true);
                    break;
                case 100:
                    fragment = OssLicenseFragment.newInstance(tab.url);
                    break;
                default:
                    fragment = new Fragment();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        /**
         * Removes every "lists/" occurrence when the name starts with it, then cuts to 20
         * characters. Example: "lists/photography-friends-club" becomes "photography-friends-".
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = tabs.get(position).name;
            if (title.startsWith("lists/")) {
                title = title.replace("lists/", "");
            }
            int length = title.length();
            length = length > 20 ? 20:length;
            title = title.substring(0, length);

            return title;
        }
    }
}

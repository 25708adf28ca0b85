/*
 * Drives the tweet compose screen. onCreateView inflates the screen and a separate menu bar.
 * onActivityCreated loads the current user and settings, wires every button, restores saved media
 * or takes a shared image and text from the arguments, and prefills reply or quote content.
 * Attached images are tracked in two lists kept in step: their names in mediaNames, and thumbnail
 * views in mediaItemsLayout whose tags hold the matching index; the full-size bitmaps are cached
 * in temp storage under those names. Each text change recomputes the remaining character count,
 * and that count gates sending. A send either hands everything to UpdateStatusService and finishes
 * the activity, or posts through BTTwApi behind a loading dialog, while gallery, camera and draft
 * screens report back through onActivityResult with request codes 1, 2 and 3.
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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.IntentCompat;
import android.support.v4.content.PermissionChecker;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import me.b0ne.android.apps.beeter.R;
import me.b0ne.android.apps.beeter.activities.DraftListActivity;
import me.b0ne.android.apps.beeter.activities.InitialActivity;
import me.b0ne.android.apps.beeter.activities.TweetInputActivity;
import me.b0ne.android.apps.beeter.models.AppPrefs;
import me.b0ne.android.apps.beeter.models.AppUtils;
import me.b0ne.android.apps.beeter.models.BTStatus;
import me.b0ne.android.apps.beeter.models.BTTwApi;
import me.b0ne.android.apps.beeter.models.BTTwitterUser;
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
 * Fragment holding the compose state: the text, attached media, reply or quote target, optional
 * location, loaded draft and optional switched account.
 */
public final class TweetInputFragment extends Fragment {
    /**
     * Theme index read from AppPrefs in onActivityCreated. Values above 0 select the black
     * location icon and the light-theme secondary text color; 0 selects the white icon and the
     * dark-theme color. It is static, so every instance shares the last value read.
     */
    private static int themeStyle;
    public Context context;
    public ImageView profileIconImg;
    public TextView profileUserName;
    public TextView profileScreenName;
    public EditText inputText;
    Button sendButton;
    LinearLayout mediaViewLayout;
    LinearLayout mediaItemsLayout;
    ImageButton addPhotoButton;
    ImageButton takeCameraButton;
    public Draft draft;
    public BTTwitterUser user;
    TwitterConfiguration tweetConfig;
    public BTStatus replyStatus;
    public BTStatus quoteStatus;
    /**
     * True from the moment startLocationUpdates runs until the location button or an
     * out-of-service status turns it off. The send listener reads lastLocation only while this is
     * true.
     */
    boolean locating = false;
    Location lastLocation;
    /**
     * Coordinates of lastLocation, 0 until a fix arrives.
     */
    public double latitude;
    public double longitude;
    /**
     * Names of the attached temp images, in the same order as the thumbnails in mediaItemsLayout.
     * The index of a name equals the tag on its thumbnail view, and the whole list is what gets
     * sent and saved in instance state.
     */
    public ArrayList<String> mediaNames;
    CDialogFragment loadingDialog;
    /**
     * Kept so onDestroy can unsubscribe from a foreground send that is still running.
     */
    rx.Subscription sendSubscription;
    /**
     * Set to 1 by the gallery button, 2 by the camera button and 4 by the location button. It is
     * saved and restored with the instance state.
     */
    public int selectedRequestCode;
    /**
     * Set true when a background send is started or a foreground send completes.
     */
    public boolean sent = false;
    /**
     * Characters left under the limit. The text watcher and updateCountdown write it, and a
     * negative value stops the send listener.
     */
    int remainingCount = 140;
    /**
     * When true, sending uses twitterSession's user id and auth token instead of the stored
     * current user. It is saved with the instance state.
     */
    public boolean accountChanged = false;
    public com.twitter.sdk.android.core.TwitterSession twitterSession;
    private Toolbar toolbar;
    private ImageButton draftButton;
    private KVStorage storage;
    private FrameLayout menuLayoutTop;
    private FrameLayout menuLayoutBottom;
    private View menuView;
    private TextView countdownText;
    private ImageButton addHashtagButton;
    private ImageButton addUserButton;
    private ImageButton addLocationButton;
    /**
     * Values from ImageUtils.getCameraFileValues, including the target file path under MediaStore
     * DATA. onActivityResult needs them again to save the captured photo, so they go into the
     * saved state in case the fragment is recreated while the camera runs.
     */
    private HashMap<String, String> cameraImageValues;
    private LocationManager locationManager;
    /**
     * Only onTextChanged does any work. The other two callbacks are empty.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            final TweetInputFragment fragment = TweetInputFragment.this;
            final String text = s.toString();

            // Computes the remaining count for the new text on an io thread and delivers it on the
            // main thread. onNext stores the value, and onCompleted pushes it to the countdown
            // view.
            Observable.create(new Observable.OnSubscribe() {
                @Override
                public void call(Object o) {
                    rx.Subscriber obs = (rx.Subscriber) o;
                    obs.onNext(
                            TwitterHelper.getRemainingCharacters(fragment.tweetConfig, text, false)
                    );
                    obs.onCompleted();
                }
            }).subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {
                // Errors are dropped, leaving the previous count and display unchanged.
                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Object o) {
                    fragment.remainingCount = (Integer) o;
                }

                @Override
                public void onCompleted() {
                    // updateCountdown stores the same value again and recolors the counter red
                    // when it is negative.
                    fragment.updateCountdown(fragment.remainingCount);
                }
            });
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Opens the account picker when the profile icon, name or screen name is tapped.
     */
    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle args = TweetInputFragment.this.getArguments();
            // Disable to select any user.
            if (args.getString("dm_user_json_string") == null) {
                // Starts from an empty menu; only the title is set here before the dialog is
                // shown.
                MenuDialogFragment dialog = MenuDialogFragment.newEmptyMenu();
                String title = TweetInputFragment.this.context.getResources().getString(R.string.select_account_title);
                dialog.getArguments().putString("dialog-title", title);
                dialog.show(TweetInputFragment.this.getFragmentManager(), "select_account_dialog");
            }
        }
    };
    /**
     * Receives fixes and provider changes for the location button, re-registering on a different
     * provider when GPS comes and goes.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The send listener reads lastLocation. The latitude and longitude fields are only
            // mirrored here.
            lastLocation = location;
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.AVAILABLE:

                    // "gps" is the value of GPS_PROVIDER, so a GPS provider becoming available
                    // re-registers the listener on GPS.
                    if (provider.equals("gps")) {
                        startLocationUpdates(LocationManager.GPS_PROVIDER);
                    }
                    break;
                // When the provider goes out of service, updates stop and the button returns to
                // its idle icon, the same theme-dependent choice the location button makes.
                case LocationProvider.OUT_OF_SERVICE:
                    locationManager.removeUpdates(this);
                    locating = false;

                    int locationIco = R.drawable.ic_location_on_white_op68;
                    if (themeStyle > 0) {
                        locationIco = R.drawable.ic_location_on_black_op68;
                    }
                    addLocationButton.setImageResource(locationIco);
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            // If GPS is switched back on, the listener is removed and registered again on GPS.
            if (provider.equals("gps")) {
                locationManager.removeUpdates(this);
                startLocationUpdates(LocationManager.GPS_PROVIDER);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // If GPS is switched off, the listener falls back to the network provider.
            // startLocationUpdates registers nothing if that provider is off too, but it still
            // marks locating as true.
            if (provider.equals("gps")) {
                locationManager.removeUpdates(this);
                startLocationUpdates(LocationManager.NETWORK_PROVIDER);
            }
        }
    };

    /**
     * Puts mode_id 1 into the caller's bundle, which marks standalone-activity mode. In this mode
     * the toolbar becomes the action bar, and a completed foreground send finishes the activity.
     */
    public static TweetInputFragment newInstance(Bundle args) {
        TweetInputFragment fragment = new TweetInputFragment();
        args.putInt("mode_id", 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views here. Listeners, data and the menu placement are set in
        // onActivityCreated, after the activity exists.
        View v = inflater.inflate(R.layout.tweet_input, container, false);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        profileIconImg = (ImageView) v.findViewById(R.id.profile_icon_img);
        profileUserName = (TextView) v.findViewById(R.id.profile_user_name);
        profileScreenName = (TextView) v.findViewById(R.id.profile_screen_name);
        draftButton = (ImageButton) v.findViewById(R.id.draft_btn);
        inputText = (EditText) v.findViewById(R.id.input_tweet);
        countdownText = (TextView) v.findViewById(R.id.text_countdown);
        mediaViewLayout = (LinearLayout) v.findViewById(R.id.media_view_layout);
        mediaItemsLayout = (LinearLayout) v.findViewById(R.id.media_items_layout);
        menuLayoutTop = (FrameLayout) v.findViewById(R.id.frame_menu_layout_top);
        menuLayoutBottom = (FrameLayout) v.findViewById(R.id.frame_menu_layout_bottom);

        // The menu bar is inflated with container only for its layout parameters and is not
        // attached. onActivityCreated adds it to the top or bottom frame.
        menuView = inflater.inflate(R.layout.tweet_input_menu_btn_layout, container, false);
        addPhotoButton = (ImageButton) menuView.findViewById(R.id.add_photo_btn);
        takeCameraButton = (ImageButton) menuView.findViewById(R.id.take_camera_btn);
        addHashtagButton = (ImageButton) menuView.findViewById(R.id.add_hashtag_btn);
        addUserButton = (ImageButton) menuView.findViewById(R.id.add_user_btn);
        addLocationButton = (ImageButton) menuView.findViewById(R.id.add_location_btn);
        sendButton = (Button) menuView.findViewById(R.id.send_btn);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is used for preferences, toasts, Picasso and system services
        // throughout the fragment.
        context = getActivity().getApplicationContext();
        storage = AppPrefs.getTempStorage(context);
        user = BTTwitterUser.loadCurrentUser(context);
        int textSize = AppPrefs.getInputTextSize(context);
        inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // Without a logged-in user, the task is restarted at InitialActivity and the process ends,
        // so the code below never runs with a null user.
        if (user == null) {
            getActivity().finish();
            startActivity(IntentCompat.makeRestartActivityTask(new Intent(context, InitialActivity.class).getComponent()));
            // kill current process.
            System.exit(0);
        }
        tweetConfig = TwitterConfiguration.loadConfiguration(context);
        themeStyle = AppPrefs.getThemeIndex(context);

        // Position index 0 puts the menu bar below the input; any other value puts it above.
        int menuPos = AppPrefs.getTweetMenuPositionIndex(context);
        if (menuPos == 0) {
            menuLayoutBottom.addView(menuView);
        } else {
            menuLayoutTop.addView(menuView);
        }

        Bundle args = getArguments();

        // Only standalone mode owns the activity's action bar. The cast assumes that mode is
        // hosted by TweetInputActivity.
        if (args.getInt("mode_id") == 1) {
            TweetInputActivity activity = (TweetInputActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            final ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Stays hidden until the first image is attached.
        mediaViewLayout.setVisibility(View.GONE);
        mediaNames = new ArrayList<String>();

        Picasso.with(context).load(user.profileImgUrlHttps).into(profileIconImg);
        profileUserName.setText(user.name);
        // set '@' before screen name
        profileScreenName.setText("@" + user.screenName);
        // All three profile views open the same account picker.
        profileIconImg.setOnClickListener(accountClickListener);
        profileUserName.setOnClickListener(accountClickListener);
        profileScreenName.setOnClickListener(accountClickListener);

        // Registered before the shared text and reply mentions are set below, so those insertions
        // also update the countdown.
        inputText.addTextChangedListener(textWatcher);
        // A single loading dialog is created here and reused by every foreground send.
        loadingDialog = CDialogFragment.newInstance();
        loadingDialog.setLoading(true);
        loadingDialog.setContentViewId(R.layout.loading_dialog);

        // Gallery button. Code 1 maps to READ_EXTERNAL_STORAGE: if denied, only that permission is
        // requested; if denied by app-op, a toast is shown; if granted, the image picker opens.
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedRequestCode = 1;

                // CAMERA is only the starting value. The switch below replaces it according to the
                // request code.
                String permissionText = Manifest.permission.CAMERA;
                switch (selectedRequestCode) {
                    case 2:
                        permissionText = Manifest.permission.CAMERA;
                        break;
                    case 1:
                        permissionText = Manifest.permission.READ_EXTERNAL_STORAGE;
                        break;
                    case 4:
                        permissionText = Manifest.permission.ACCESS_COARSE_LOCATION;
                        break;
                }

                // PermissionChecker separates a runtime denial, which can be requested again, from
                // an app-op denial, which only gets a message.
                switch (PermissionChecker.checkSelfPermission(context, permissionText)) {
                    case PermissionChecker.PERMISSION_DENIED:
                        if (permissionText.equals(Manifest.permission.CAMERA)) {
                            // Camera capture also asks for write-storage permission, because the
                            // photo is written to a file.
                            AppUtils.requestPermissions(TweetInputFragment.this.getActivity(),
                                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        } else if (permissionText.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            AppUtils.requestPermission(TweetInputFragment.this.getActivity(), permissionText);
                        } else if (permissionText.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            AppUtils.requestPermissions(TweetInputFragment.this.getActivity(),
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
                        }
                        break;
                    case PermissionChecker.PERMISSION_DENIED_APP_OP:
                        Utils.showLongToast(TweetInputFragment.this.context,
                                TweetInputFragment.this.context.getString(R.string.device_permission_denied_msg));
                        break;
                    case PermissionChecker.PERMISSION_GRANTED:
                        if (permissionText.equals(Manifest.permission.CAMERA)) {
                            launchCamera();
                        } else if (permissionText.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            pickImage();
                        } else if (permissionText.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            startLocationUpdates(LocationManager.GPS_PROVIDER);
                        }
                        break;
                }
            }
        });

        // Camera button. Code 2 maps to CAMERA: if denied, camera and write-storage permissions
        // are requested together; if granted, launchCamera runs.
        takeCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedRequestCode = 2;

                String permissionText = Manifest.permission.CAMERA;
                switch (selectedRequestCode) {
                    case 2:
                        permissionText = Manifest.permission.CAMERA;
                        break;
                    case 1:
                        permissionText = Manifest.permission.READ_EXTERNAL_STORAGE;
                        break;
                    case 4:
                        permissionText = Manifest.permission.ACCESS_COARSE_LOCATION;
                        break;
                }

                switch (PermissionChecker.checkSelfPermission(context, permissionText)) {
                    case PermissionChecker.PERMISSION_DENIED:
                        if (permissionText.equals(Manifest.permission.CAMERA)) {
                            AppUtils.requestPermissions(TweetInputFragment.this.getActivity(),
                                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        } else if (permissionText.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            AppUtils.requestPermission(TweetInputFragment.this.getActivity(), permissionText);
                        } else if (permissionText.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            AppUtils.requestPermissions(TweetInputFragment.this.getActivity(),
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
                        }
                        break;
                    case PermissionChecker.PERMISSION_DENIED_APP_OP:
                        Utils.showLongToast(TweetInputFragment.this.context,
                                TweetInputFragment.this.context.getString(R.string.device_permission_denied_msg));
                        break;
                    case PermissionChecker.PERMISSION_GRANTED:
                        if (permissionText.equals(Manifest.permission.CAMERA)) {
                            launchCamera();
                        } else if (permissionText.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            pickImage();
                        } else if (permissionText.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            startLocationUpdates(LocationManager.GPS_PROVIDER);
                        }
                        break;
                }
            }
        });

        // Toggles location tagging: a tap while locating stops updates, and a tap otherwise checks
        // permission and starts them.
        addLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning location off clears locating, so the next send carries 0,0 even if a fix
                // had arrived.
                if (locating) {
                    locating = false;
                    locationManager.removeUpdates(locationListener);

                    int locationIco = R.drawable.ic_location_on_white_op68;
                    if (themeStyle > 0) {
                        locationIco = R.drawable.ic_location_on_black_op68;
                    }
                    addLocationButton.setImageResource(locationIco);
                } else {
                    // Code 4 maps to ACCESS_COARSE_LOCATION. On denial, coarse and fine
                    // permissions are both requested. When granted, updates start on GPS.
                    selectedRequestCode = 4;

                    String permissionText = Manifest.permission.CAMERA;
                    switch (selectedRequestCode) {
                        case 2:
                            permissionText = Manifest.permission.CAMERA;
                            break;
                        case 1:
                            permissionText = Manifest.permission.READ_EXTERNAL_STORAGE;
                            break;
                        case 4:
                            permissionText = Manifest.permission.ACCESS_COARSE_LOCATION;
                            break;
                    }

                    switch (PermissionChecker.checkSelfPermission(context, permissionText)) {
                        case PermissionChecker.PERMISSION_DENIED:
                            if (permissionText.equals(Manifest.permission.CAMERA)) {
                                AppUtils.requestPermissions(TweetInputFragment.this.getActivity(),
                                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                            } else if (permissionText.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                AppUtils.requestPermission(TweetInputFragment.this.getActivity(), permissionText);
                            } else if (permissionText.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                AppUtils.requestPermissions(TweetInputFragment.this.getActivity(),
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
                            }
                            break;
                        case PermissionChecker.PERMISSION_DENIED_APP_OP:
                            Utils.showLongToast(TweetInputFragment.this.context,
                                    TweetInputFragment.this.context.getString(R.string.device_permission_denied_msg));
                            break;
                        case PermissionChecker.PERMISSION_GRANTED:
                            if (permissionText.equals(Manifest.permission.CAMERA)) {
                                launchCamera();
                            } else if (permissionText.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                pickImage();
                            } else if (permissionText.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                startLocationUpdates(LocationManager.GPS_PROVIDER);
                            }
                            break;
                    }
                }
            }
        });

        // Shows the mention picker under the tag get_mentions_dialog.
        addUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MentionsDialogFragment.newInstance().show(getFragmentManager(), "get_mentions_dialog");
            }
        });

        // Shows the hashtag picker under the tag get_hashtags_dialog.
        addHashtagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashtagPickerDialog.newInstance().show(getFragmentManager(), "get_hashtags_dialog");
            }
        });

        // On recreation, thumbnails are rebuilt from the bitmaps cached in temp storage. A name
        // whose bitmap is gone is dropped from both lists, so names and views stay in step.
        if (savedInstanceState != null) {
            ArrayList<String> mediaNameList = savedInstanceState.getStringArrayList("media_name_list");
            if (mediaNameList.size() > 0) {
                mediaViewLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < mediaNameList.size(); i++) {
                    String mediaName = mediaNameList.get(i);
                    Bitmap optimizedBitmap = storage.getBitmap(mediaName);
                    if (optimizedBitmap != null) {
                        // Scaled with a size argument of 150 for the thumbnail; the cached full
                        // bitmap stays as it is.
                        optimizedBitmap = ImageUtils.optimizeBitmap(optimizedBitmap, 150);
                        addMediaView(optimizedBitmap);
                        mediaNames.add(mediaName);
                    }
                }
            }
            // Restores the camera file values and the other state written in onSaveInstanceState.
            cameraImageValues = (HashMap<String, String>) savedInstanceState.getSerializable("camera_img_value");
            accountChanged = savedInstanceState.getBoolean("is_changed_account");
            selectedRequestCode = savedInstanceState.getInt("selected_request_code");

        } else {
            // added from shared Image
            Uri topUri = args.getParcelable("shared_uri");
            // A shared image is only taken on first creation. After recreation it is already in
            // the restored list.
            if (topUri != null) {
                addMediaFromUri(topUri);
            }
        }

        // Shared text replaces the input. The cursor is then moved to the end so typing continues
        // after it.
        String sharedText = args.getString("shared_text");
        if (sharedText != null) {
            inputText.setText(sharedText);
            inputText.setSelection(inputText.getText().length());
        }

        // A reply target takes precedence over a quote when both are present.
        String replyStatusJson = args.getString("reply_status_json_string");
        String quoteStatusJson = args.getString("quote_status_json_string");
        showReplyOrQuote(replyStatusJson, quoteStatusJson);

        // Runs the checks in order: tweet restriction, then over-limit text, then empty content.
        // Only after that does it gather location, draft id and tokens and choose background or
        // foreground sending.
        final View.OnClickListener sendClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TweetInputFragment fragment = TweetInputFragment.this;
                long selectedUserId = fragment.user.getUserId();
                // A switched account's id comes from the session rather than from the stored user.
                if (fragment.accountChanged) {
                    selectedUserId = fragment.twitterSession.getId();
                }
                // Restriction is checked per account id before anything else, so a restricted user
                // gets a toast and the keyboard stays open.
                if (BTStatus.isTweetLimited(fragment.context, selectedUserId)) {
                    // Current user is restricted.
                    Utils.showLongToast(fragment.context, fragment.context.getString(R.string.restricted_common_msg));
                    return;
                }

                // The keyboard is closed before the silent returns below, so a rejected tap still
                // hides it.
                Utils.closeKeyBoard(fragment.context, fragment.inputText);
                final String status = fragment.inputText.getText().toString();
                // A negative count means the text is over the limit. For example, 145 characters
                // against a 140 limit gives -5, and the tap does nothing while the red counter
                // signals why.
                if (fragment.remainingCount < 0) {
                    return;
                }
                // Media alone or text alone is enough; only a tweet with neither is skipped.
                if (fragment.mediaNames.size() == 0 && status.length() == 0) {
                    return;
                }

                Bundle args = fragment.getArguments();
                // Read again from the arguments, so a reply or quote set up at creation is sent
                // with it.
                final String replyStatusJson = args.getString("reply_status_json_string");
                final String quoteStatusJson = args.getString("quote_status_json_string");
                // Coordinates stay 0,0 unless location is on and a fix has arrived. Likewise
                // draftId 0 means the tweet is not from a draft, and the token values stay null
                // unless the account was changed.
                double latitude = 0;
                double longitude = 0;
                // The fix is used only while tagging is on and one has arrived; otherwise the 0,0
                // defaults are sent.
                if (fragment.locating && fragment.lastLocation != null) {
                    latitude = fragment.lastLocation.getLatitude();
                    longitude = fragment.lastLocation.getLongitude();
                }
                long draftId = 0;
                if (fragment.draft != null) {
                    draftId = fragment.draft.getId();
                }

                // Tokens are only filled for a switched account, and the foreground API receives
                // null otherwise.
                String token = null;
                String tokenSecret = null;
                if (fragment.accountChanged) {
                    token = fragment.twitterSession.getAuthToken().token;
                    tokenSecret = fragment.twitterSession.getAuthToken().secret;
                }

                // Send in background when enabled or when two or more media are attached.
                if (AppPrefs.isSendBackground(fragment.context) || fragment.mediaNames.size() >= 2) {
                    // Marked sent before the service starts, because the activity finishes right
                    // after and no result comes back here.
                    fragment.sent = true;
                    // A switched account passes its tokens along with the application context.
                    // Otherwise the activity is passed as context and no tokens are passed.
                    if (fragment.accountChanged) {
                        UpdateStatusService.startUpdate(fragment.context, status, fragment.mediaNames, replyStatusJson, quoteStatusJson, latitude, longitude, draftId, token, tokenSecret);
                    } else {
                        UpdateStatusService.startUpdate(fragment.getActivity(), status, fragment.mediaNames, replyStatusJson, quoteStatusJson, latitude, longitude, draftId);
                    }
                    fragment.getActivity().finish();
                } else {
                    // The button stays disabled until the request completes or fails, which blocks
                    // duplicate sends.
                    fragment.sendButton.setEnabled(false);
                    fragment.loadingDialog.show(fragment.getFragmentManager(), null);

                    // The subscription is stored so onDestroy can cancel it if the screen closes
                    // first.
                    fragment.sendSubscription = BTTwApi.updateStatus(fragment.context, token, tokenSecret, status, fragment.mediaNames, replyStatusJson, quoteStatusJson, latitude, longitude, draftId, new Observer() {
                        @Override
                        public void onCompleted() {
                            fragment.sent = true;
                            fragment.sendButton.setEnabled(true);
                            // The callback can arrive after the state is saved, so dismissing must
                            // allow state loss.
                            fragment.loadingDialog.dismissAllowingStateLoss();
                            Utils.showShortToast(fragment.context, fragment.context.getString(R.string.tweets_sent));

                            // Only standalone mode closes the screen after a successful send.
                            if (fragment.getArguments().getInt("mode_id") == 1) {
                                fragment.getActivity().finish();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the text and media stay in place, the button is
                            // re-enabled and an error toast is shown, so the user can retry.
                            fragment.sendButton.setEnabled(true);
                            fragment.loadingDialog.dismissAllowingStateLoss();
                            Utils.showLongToast(fragment.context, fragment.context.getString(R.string.save_draf_tweet_error_msg));
                        }

                        @Override
                        public void onNext(Object o) {
                        }
                    });
                }
            }
        };
        sendButton.setOnClickListener(sendClickListener);

        // check draft and display draft button.
        io.realm.Realm realm = AppPrefs.openRealm(context, user.getUserId());
        // Drafts live in the user's own Realm, so the draft button appears only when this user has
        // at least one draft.
        if (realm.where(Draft.class).findAll().size() > 0) {
            draftButton.setVisibility(View.VISIBLE);
            draftButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent draftListIntent = new Intent(context, DraftListActivity.class);
                    // Request code 3 routes the picked draft to onActivityResult.
                    startActivityForResult(draftListIntent, 3);
                }
            });
        }
        // The Realm is opened only for this count and is closed right after.
        realm.close();
    }

    /**
     * Attaches an image in two phases. A 150-size thumbnail and the name are added at once on the
     * calling thread; then the full bitmap is decoded on an io thread and cached in temp storage
     * under that name. The thumbnail is added before the name so its tag matches the name's index.
     */
    private void addMediaFromUri(Uri uri) {
        final String mediaName = MediaUrlUtils.generateTempImageName();
        addMediaView(ImageUtils.optimizeBitmap(context.getContentResolver(), uri, 150));
        // The source URI is also recorded under the name, so removing the image can clear it with
        // clearTempUri.
        MediaUrlUtils.saveTempUri(context, mediaName, uri);
        mediaNames.add(mediaName);
        mediaViewLayout.setVisibility(View.VISIBLE);

        final Uri finalUri = uri;
        // Without observeOn, both the decode and saveBitmap run on the io thread.
        Observable source = Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                rx.Subscriber obs = (rx.Subscriber) o;
                obs.onNext(
                        ImageUtils.optimizeBitmap(getActivity().getContentResolver(), finalUri)
                );
                obs.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).onBackpressureBuffer();
        source.subscribe(new rx.Subscriber() {
            // A failed decode is ignored, which leaves the thumbnail and name in place with no
            // cached bitmap.
            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Object o) {
                Bitmap oriBitmap = (Bitmap) o;
                storage.saveBitmap(mediaName, oriBitmap);
            }

            @Override
            public void onCompleted() {
            }
        });
    }

    /**
     * Sets up the reply or quote header. A non-empty reply JSON wins; a quote is only used when
     * there is no reply.
     */
    private void showReplyOrQuote(String replyStatusJson, String quoteStatusJson) {
        if (replyStatusJson != null && replyStatusJson.length() > 0) {
            replyStatus = BTStatus.fromJson(replyStatusJson);
            showStatusLayout(1, replyStatus);

            net.vvakame.util.jsonpullparser.util.JsonArray mentionUsers = replyStatus.getUserMentionEntities();
            // insert reply user on top of tweet body.
            String text = "@" + replyStatus.getUser().screenName + " ";
            // Adds every mentioned user except the current one. For example, when the current user
            // "me" replies to @alice, whose tweet mentions @me and @bob, the input becomes "@alice
            // @bob ".
            for (int i = 0; i < mentionUsers.size(); i++) {
                net.vvakame.util.jsonpullparser.util.JsonHash mentionUser = mentionUsers.getJsonHashOrNull(i);
                if (!user.screenName.equals(mentionUser.getStringOrNull("screenName"))) {
                    text += "@" + mentionUser.getStringOrNull("screenName") + " ";
                }
            }
            // Setting the text triggers the text watcher, so the countdown includes the prefilled
            // mentions.
            inputText.setText(text);
            inputText.setSelection(inputText.getText().length());
        } else if (quoteStatusJson != null && quoteStatusJson.length() > 0) {
            // A quote only changes the hint, leaving the text empty, and the quote layout also
            // hides the media and location buttons.
            quoteStatus = BTStatus.fromJson(quoteStatusJson);
            showStatusLayout(2, quoteStatus);
            inputText.setHint(R.string.menu_quote_tweet);
        }
    }

    /**
     * Saves the request code, the attached media names, the account-switch flag and any pending
     * camera values for the restore branch in onActivityCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_request_code", selectedRequestCode);
        outState.putStringArrayList("media_name_list", mediaNames);
        outState.putBoolean("is_changed_account", accountChanged);
        // Camera values only exist after launchCamera has run.
        if (cameraImageValues != null) {
            outState.putSerializable("camera_img_value", cameraImageValues);
        }
    }

    /**
     * Handles results for gallery (1), camera (2) and draft list (3). Any result other than
     * RESULT_OK skips all three, but focus and keyboard are still restored at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Four thumbnails is the cap; a pick beyond that is ignored.
                    if (data != null && mediaItemsLayout.getChildCount() < 4) {
                        updateCountdown(TwitterHelper.getRemainingCharacters(tweetConfig, inputText.getText().toString(), false));

                        Uri topUri = data.getData();
                        addMediaFromUri(topUri);
                    }
                    break;
                case 2:
                    // The camera returns no usable data, so the photo is saved from the file
                    // values stored before launch and then attached like a picked image.
                    if (mediaItemsLayout.getChildCount() < 4) {
                        Uri cameraImageUri = ImageUtils.saveImageFile(context.getContentResolver(),
                                cameraImageValues);
                        addMediaFromUri(cameraImageUri);
                    }
                    break;
                case 3:
                    if (data != null) {
                        String draftData = data.getStringExtra("draft_data");
                        // The loaded draft is kept, so its id goes with the next send.
                        draft = Draft.fromJson(draftData);
                        inputText.setText(draft.getText());
                        inputText.setSelection(inputText.getText().length());
                        showReplyOrQuote(draft.getReplyStatusJson(), draft.getQuoteStatusJson());

                        // The draft's text, reply or quote and media replace the current content.
                        ArrayList<String> photoPaths = Draft.getMediaNames(draft);
                        // Clears the current thumbnails and their names before the draft's media
                        // are added.
                        mediaItemsLayout.removeAllViewsInLayout();
                        mediaNames.clear();
                        // Thumbnails come from bitmaps cached under the draft's media names, each
                        // added before its name to keep tags and indices aligned.
                        if (photoPaths.size() > 0) {
                            mediaViewLayout.setVisibility(View.VISIBLE);
                            for (int i = 0; i < photoPaths.size(); i++) {
                                String mediaName = photoPaths.get(i);
                                Bitmap optimizedBitmap = ImageUtils.optimizeBitmap(storage.getBitmap(mediaName), 150);
                                addMediaView(optimizedBitmap);
                                mediaNames.add(mediaName);
                            }
                        }
                    }
                    break;
            }
        }
        // Returning from any of these screens puts focus back on the input and reopens the
        // keyboard.
        inputText.requestFocus();
        showSoftKeyboard(inputText);
    }

    /**
     * Posts the keyboard request 200 ms later on the calling thread's looper, which gives focus
     * and layout changes time to settle first.
     */
    public final void showSoftKeyboard(final View v) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, 0);
                if (v == null) {
                    imm.showSoftInput(inputText, 0);
                } else {
                    imm.showSoftInput(v, 0);
                }
            }
        }, 200);
    }

    /**
     * Replaces the current selection with str plus a trailing space, or inserts at the cursor when
     * nothing is selected. The selection ends are ordered first, so a selection made backwards
     * from 7 to 3 still replaces 3 to 7.
     */
    public final void insertText(String str) {
        int start = inputText.getSelectionStart();
        int end = inputText.getSelectionEnd();

        Editable editText = inputText.getText();

        int rangeStart = Math.min(start, end);
        int rangeEnd = Math.max(start, end);

        editText.replace(rangeStart, rangeEnd, str + " ");
        showSoftKeyboard(inputText);
    }

    /**
     * Type 1 fills the reply layout and relabels the send button; type 2 fills the quote layout
     * and hides the photo, camera and location buttons. It looks the layout up through getView(),
     * so the fragment's view must already exist.
     */
    private void showStatusLayout(int type, BTStatus status) {
        int layoutId = R.id.replay_status_layout;
        if (type == 1) {
            sendButton.setText(context.getString(R.string.reply_title));
        } else if (type == 2) {
            layoutId = R.id.quote_status_layout;

            addPhotoButton.setVisibility(View.GONE);
            takeCameraButton.setVisibility(View.GONE);
            addLocationButton.setVisibility(View.GONE);
        }
        BTTwitterUser replyUser = status.getUser();
        View replyStatusLayout = getView().findViewById(layoutId);
        ImageView userIconImg = (ImageView) replyStatusLayout.findViewById(R.id.user_icon_img);
        TextView userNameTxt = (TextView) replyStatusLayout.findViewById(R.id.tw_username);
        TextView screenNameTxt = (TextView) replyStatusLayout.findViewById(R.id.tw_screen_name);
        TextView timeTxt = (TextView) replyStatusLayout.findViewById(R.id.tw_time);
        TextView tweetTxt = (TextView) replyStatusLayout.findViewById(R.id.tw_text);

        Picasso.with(context).load(replyUser.profileImgUrlHttps).into(userIconImg);
        userNameTxt.setText(replyUser.name);
        screenNameTxt.setText("@" + replyUser.screenName);
        // The creation time is shown in relative form.
        timeTxt.setText(AppUtils.formatRelativeTime(status.createdAt));

        tweetTxt.setText(AppUtils.fromHtmlText(TwitterHelper.formatStatusText(context, status)));
        replyStatusLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a removable thumbnail tagged with mediaNames.size(). Every caller adds the image's name
     * only after this call, so the tag equals the index that name will take.
     */
    private void addMediaView(Bitmap image) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = vi.inflate(R.layout.add_media_item, null);
        final int viewIndex = mediaNames.size();
        view.setTag(viewIndex);

        final View imageLayout = view;
        final TextView removeItemText = (TextView) view.findViewById(R.id.remove_item);
        removeItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read when tapped, not captured, because removals renumber the tags.
                int tag = Integer.valueOf(imageLayout.getTag().toString());
                final String mediaName = mediaNames.get(tag);
                // The tag is an int, so this removes by index rather than by value.
                mediaNames.remove(tag);

                mediaItemsLayout.removeView(imageLayout);
                int mediaNamesCount = mediaNames.size();
                // Renumbers the remaining thumbnails to match the shifted names. For example, with
                // tags 0, 1 and 2, removing 1 leaves two views retagged 0 and 1.
                for (int i = 0; i < mediaNamesCount; i++) {
                    View imageView = mediaItemsLayout.getChildAt(i);
                    imageView.setTag(i);
                }

                // With no images left, the media strip is hidden and the countdown is recomputed
                // from the current text.
                if (mediaNamesCount == 0) {
                    mediaViewLayout.setVisibility(View.GONE);

                    String text = inputText.getText().toString();
                    int countdown = TwitterHelper.getRemainingCharacters(tweetConfig, text, false);
                    updateCountdown(countdown);
                } else if (mediaNamesCount < 4) {
                    addPhotoButton.setEnabled(true);
                    takeCameraButton.setEnabled(true);
                }

                // The temp URI record is cleared on a separate thread so the tap returns at once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MediaUrlUtils.clearTempUri(context, mediaName);
                    }
                }).start();
            }
        });

        ImageView imageview = (ImageView) view.findViewById(R.id.imageview);
        imageview.setImageBitmap(image);
        mediaItemsLayout.addView(view);

        // At four thumbnails both add buttons are disabled; removal re-enables them.
        if (mediaItemsLayout.getChildCount() == 4) {
            addPhotoButton.setEnabled(false);
            takeCameraButton.setEnabled(false);
        }
    }

    /**
     * Prepares a file for the photo, exposes it through the app's FileProvider authority and
     * starts the capture with request code 2. The file values are kept in cameraImageValues for
     * the result.
     */
    public final void launchCamera() {
        cameraImageValues = ImageUtils.getCameraFileValues(getResources().getString(R.string.app_camera_image_dir_name));

        File file = new File(cameraImageValues.get(MediaStore.MediaColumns.DATA));
        Uri outputFileUri = FileProvider.getUriForFile(context, "me.b0ne.android.apps.beeter.provider", file);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(cameraIntent, 2);
    }

    /**
     * Opens a chooser for picking an image from external media, returning with request code 1.
     */
    public final void pickImage() {
        Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickImageIntent.setType("image/*");
        String selectImageTitle = context.getString(R.string.select_image);
        Intent pickerIntent = Intent.createChooser(pickImageIntent, selectImageTitle);
        startActivityForResult(pickerIntent, 1);
    }

    /**
     * Starts location tagging. It shows the active icon and sets locating right away, seeds
     * lastLocation from the last known fix, then asks the given provider for updates.
     */
    public final void startLocationUpdates(String provider) {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        boolean gpsIsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkIsEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        addLocationButton.setImageResource(R.drawable.ic_location_on_blue);
        locating = true;

        // A null provider means GPS if it is enabled, otherwise network.
        if (provider == null) {
            provider = LocationManager.GPS_PROVIDER;
            if (!gpsIsEnable) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
        }

        // If neither provider is enabled, no fix is seeded and no listener is registered.
        if (gpsIsEnable || networkIsEnable) {
            Location netLocation =
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location gpsLocation =
                    locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            // A last known network fix is preferred over a GPS one. If neither exists, any earlier
            // lastLocation is kept.
            if (netLocation != null) {
                lastLocation = netLocation;
            } else if (gpsLocation != null) {
                lastLocation = gpsLocation;
            }
            if (lastLocation != null) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
            }

            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(provider, 3000, 20, locationListener);
        }
    }

    /**
     * Stores the count and displays it. A count of 0 or more uses the theme's secondary text
     * color, and a negative count turns the counter red.
     */
    private void updateCountdown(int remainingCount) {
        this.remainingCount = remainingCount;
        countdownText.setText(String.valueOf(remainingCount));

        if (remainingCount >= 0) {
            int color;
            if (themeStyle > 0) {
                color = ContextCompat.getColor(context, android.R.color.secondary_text_light);
            } else {
                color = ContextCompat.getColor(context, android.R.color.secondary_text_dark);
            }
            countdownText.setTextColor(color);
        } else {
            countdownText.setTextColor(Color.RED);
        }
    }

    /**
     * Stops a pending foreground send and any location updates. locationManager stays null until
     * location has been started once, hence the check.
     */
    @Override
    public void onDestroy() {
        BTTwApi.unsubscribe(sendSubscription);
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }
}
